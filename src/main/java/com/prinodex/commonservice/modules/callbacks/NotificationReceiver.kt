/*
 * Turns each notification action into its follow-up. The Chat, ChatFail, Missed_call, Ringtone and
 * Watchface actions cancel their own notification and then hand an intent to openApp, which drops
 * it when no installed app resolves it. Music_Downloaded only cancels. Music_Downloading starts a
 * download from the JSON entity the intent carries. Diagnostic opens the diagnostic attention
 * screen.
 */
package com.prinodex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.google.gson.Gson
import com.prinodex.commonservice.model.database.MusicDbDbEntity
import com.prinodex.commonservice.modules.ChatMsgManager
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.ui.activity.DiagnosticAttentionActivity
import com.prinodex.commonservice.utils.Logger

/**
 * Taps on the app's notifications arrive here, one action per kind of notification.
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Logger.d(TAG, "onReceive ${intent.action}")
        // An action not listed here is ignored, and its notification is left as it is.
        when (intent.action) {
            "com.xplora.notification.Chat" -> {
                NotificationManager.cancelChatNotification()
                openApp(context, context.packageManager.getLaunchIntentForPackage(CHAT_PACKAGE))
            }
            "com.xplora.notification.ChatFail" -> {
                NotificationManager.cancelChatFailNotification()
                openApp(context, context.packageManager.getLaunchIntentForPackage(CHAT_PACKAGE))
            }
            "com.xplora.notification.Missed_call" -> {
                NotificationManager.cancelMissedCallNotification()
                // A missing number still opens the dialer, with an empty tel: URI.
                val number = intent.getStringExtra("number") ?: ""
                openApp(context, Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
            }
            "com.xplora.notification.Ringtone" -> {
                NotificationManager.cancelRingtoneNotification()
                // The settings app's ringtone screen is named by component; openApp skips it when
                // that app is not installed.
                openApp(context, Intent().setComponent(ComponentName("com.xplora.xpsettings", "com.xplora.xpsettings.Activity.RingToneActivity")))
            }
            "com.xplora.notification.Watchface" -> {
                NotificationManager.cancelWatchfaceNotification()
                openApp(context, Intent().setComponent(ComponentName("com.xplora.xplauncher", "com.xplora.xplauncher.activity.FaceSelectActivity")))
            }
            // The extra is the new music's chat entity as JSON; its fields read into the music row.
            "com.xplora.notification.Music_Downloading" -> {
                // Without the extra nothing is downloaded. A second tap while that msgId's
                // download is running is dropped inside downloadMP3.
                val entity = intent.getStringExtra("entity") ?: return
                ChatMsgManager.downloadMP3(Gson().fromJson(entity, MusicDbDbEntity::class.java))
            }
            "com.xplora.notification.Music_Downloaded" -> {
                NotificationManager.cancelNewMusicNotification()
            }
            "com.xplora.notification.Diagnostic" -> {
                val i = Intent(context, DiagnosticAttentionActivity::class.java)
                // A receiver has no task of its own, so the activity is started with
                // FLAG_ACTIVITY_NEW_TASK.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(i)
            }
        }
    }

    /**
     * Starts the screen when some installed app has it; otherwise only the notification goes.
     */
    private fun openApp(context: Context, intent: Intent?) {
        if (intent == null || intent.resolveActivity(context.packageManager) == null) {
            Logger.w(TAG, "no app for $intent")
            return
        }
        // Needed for the same reason as the diagnostic screen: the start comes from a receiver
        // context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        private const val TAG = "NotificationReceiver"
        private const val CHAT_PACKAGE = "com.xplora.xpchat"
    }
}
