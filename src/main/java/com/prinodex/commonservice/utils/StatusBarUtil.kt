/*
 * Blocks pulling down the status bar by passing DISABLE_EXPAND to StatusBarManager.disable, or
 * lifts every block with DISABLE_NONE.
 */
package com.prinodex.commonservice.utils

import com.prinodex.commonservice.BaseApplication

/**
 * StatusBarManager.disable is a hidden API, so it is reached by reflection.
 */
object StatusBarUtil {
    private const val TAG = "StatusBarUtil"

    fun setStatusBarDisable(disable: Boolean) {
        try {
            val service = BaseApplication.getGlobalContext().getSystemService("statusbar")
            val clazz = Class.forName("android.app.StatusBarManager")
            val what = if (disable) clazz.getField("DISABLE_EXPAND").getInt(null) else clazz.getField("DISABLE_NONE").getInt(null)
            clazz.getMethod("disable", Int::class.javaPrimitiveType).invoke(service, what)
        } catch (e: Exception) {
            // Any reflection or permission failure is logged and swallowed, leaving the status bar
            // as it was.
            Logger.e(TAG, "setStatusBarDisable($disable) failed: $e")
        }
    }
}
