/*
 * Thin wrappers that pass tag and message straight to android.util.Log at debug, warn and error
 * level.
 */
package com.prinodex.commonservice.utils

import android.util.Log

object Logger {
    fun d(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    fun w(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
