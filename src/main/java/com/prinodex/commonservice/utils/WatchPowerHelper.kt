package com.prinodex.commonservice.utils

import android.content.Intent

import com.prinodex.commonservice.BaseApplication

/**
 * Factory reset and shutdown through the system's own intents (the app holds MASTER_CLEAR and
 * SHUTDOWN as a system app).
 */
object WatchPowerHelper {
    private const val TAG = "WatchPowerHelper"

    fun doReset() {
        Logger.d(TAG, "doReset")
        val intent = Intent("android.intent.action.FACTORY_RESET")
        intent.setPackage("android")
        intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
        intent.putExtra("android.intent.extra.REASON", "WatchPowerHelper.doReset")
        BaseApplication.getGlobalContext().sendBroadcast(intent)
    }

    fun doShutdown() {
        Logger.d(TAG, "doShutdown")
        val intent = Intent("com.android.internal.intent.action.REQUEST_SHUTDOWN")
        intent.putExtra("android.intent.extra.KEY_CONFIRM", false)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        BaseApplication.getGlobalContext().startActivity(intent)
    }
}
