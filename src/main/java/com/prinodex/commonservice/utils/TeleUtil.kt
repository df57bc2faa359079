/*
 * Hangs up the current call through TelecomManager and logs the result of endCall, which is false
 * when no call was ended.
 */
package com.prinodex.commonservice.utils

import android.content.Context
import android.telecom.TelecomManager

import com.prinodex.commonservice.BaseApplication

object TeleUtil {
    private const val TAG = "TeleUtil"

    fun endCall() {
        val tm = BaseApplication.getGlobalContext().getSystemService(Context.TELECOM_SERVICE) as TelecomManager
        @Suppress("DEPRECATION")
        val ended = tm.endCall()
        Logger.d(TAG, "endCall: $ended")
    }
}
