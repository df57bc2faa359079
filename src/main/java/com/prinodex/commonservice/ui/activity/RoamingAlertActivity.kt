/*
 * Reuses the generic message layout with the roaming-off text and a single OK button that closes
 * the screen; this screen changes no setting itself.
 */
package com.prinodex.commonservice.ui.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.prinodex.commonservice.R

/**
 * Tells that data roaming has been turned off; OK closes.
 */
class RoamingAlertActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)

        (findViewById<View>(R.id.text_message) as TextView).text = getString(R.string.roaming_off)
        val btnOk = findViewById<View>(R.id.btn_action) as Button
        btnOk.text = getString(R.string.ok)
        btnOk.setOnClickListener { finish() }
    }
}
