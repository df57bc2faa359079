/*
 * Builds one message screen from the launching intent's extras. For event types that have an
 * action, the button sends an explicit broadcast to the app's NotificationReceiver and then closes
 * the screen. An unknown or missing type closes the screen at once.
 */
package com.prinodex.commonservice.ui.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.widget.Button
import android.widget.TextView

import com.google.gson.Gson

import com.prinodex.commonservice.R
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.utils.Logger

/**
 * Shown over the home screen for an event: extra "type" 1 shutdown, 2 ringtone, 3 watchface, 4
 * music (extra "entity": the music message as JSON). For 2-4 the button does what a tap on the
 * matching notification does: it opens the ringtone or watchface screen, or downloads the music.
 */
class EmptyActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        val textMessage = findViewById<View>(R.id.text_message) as TextView
        val btnAction = findViewById<View>(R.id.btn_action) as Button
        // A missing extra gives 0, which falls to the else branch and finishes.
        val type = intent.getIntExtra("type", 0)
        Logger.d(TAG, "type $type")
        when (type) {
            1 -> {
                textMessage.text = getString(R.string.shutting_down)
                // Shutdown has no action, so the button is hidden and this branch does not finish
                // the activity.
                btnAction.visibility = GONE
            }
            2 -> {
                textMessage.text = getString(R.string.new_ringtone)
                btnAction.text = getString(R.string.open)
                btnAction.setOnClickListener { tap(Intent("com.xplora.notification.Ringtone")) }
            }
            3 -> {
                textMessage.text = getString(R.string.new_watchface)
                btnAction.text = getString(R.string.open)
                btnAction.setOnClickListener { tap(Intent("com.xplora.notification.Watchface")) }
            }
            4 -> {
                // The raw JSON is forwarded unchanged in the broadcast; the parsed copy only
                // supplies the name shown.
                val entity = intent.getStringExtra("entity")
                val music = Gson().fromJson(entity, ChatDbDbEntity::class.java)
                // Gson returns null for a null or empty extra, so the text then shows just the
                // heading and an empty second line.
                textMessage.text = getString(R.string.new_music) + "\n" + (music?.name ?: "")
                btnAction.text = getString(R.string.download)
                btnAction.setOnClickListener {
                    tap(Intent("com.xplora.notification.Music_Downloading").putExtra("entity", entity))
                }
            }
            else -> finish()
        }
    }

    private fun tap(i: Intent) {
        // Setting the component makes the broadcast explicit, so it goes only to that receiver in
        // this package, whatever its action.
        i.setComponent(
            ComponentName(
                "com.prinodex.commonservice",
                "com.prinodex.commonservice.modules.callbacks.NotificationReceiver"
            )
        )
        sendBroadcast(i)
        // Finishing right after sending means one tap acts once.
        finish()
    }

    companion object {
        private const val TAG = "EmptyActivity"
    }
}
