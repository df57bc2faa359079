/*
 * Works on the global data-roaming setting. isJustRoaming reports a roaming network while that
 * setting still allows data, and disableDataRoamingType writes 0 to turn data roaming off.
 */
package com.prinodex.commonservice.utils

import android.content.Context
import android.provider.Settings
import android.telephony.TelephonyManager

import com.prinodex.commonservice.BaseApplication

object RoamingUtils {
    private const val TAG = "RoamingUtils"

    /**
     * True while the phone network is roaming and data roaming is still on.
     */
    val isJustRoaming: Boolean
        get() {
            val context = BaseApplication.getGlobalContext()
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // An absent setting reads as 0, so only a stored 1 counts as on.
            val dataRoaming = Settings.Global.getInt(context.contentResolver, Settings.Global.DATA_ROAMING, 0) == 1
            return tm.isNetworkRoaming && dataRoaming
        }

    fun disableDataRoamingType() {
        Logger.d(TAG, "disableDataRoamingType")
        Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver, Settings.Global.DATA_ROAMING, 0)
    }
}
