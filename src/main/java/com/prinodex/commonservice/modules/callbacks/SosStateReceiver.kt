/*
 * Moves the global setting "sos_status" along with the phone's call state. When a call goes
 * off-hook while the status is positive, the status is set to 2. When the phone returns to idle
 * while the status is 2, the status is reset to 0 and SosManager observers are told. The status is
 * read once per broadcast, and each branch decides from that snapshot.
 */
package com.prinodex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.telephony.TelephonyManager

import androidx.core.content.ContextCompat

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.modules.SosManager
import com.prinodex.commonservice.utils.Logger

class SosStateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == TelephonyManager.ACTION_PHONE_STATE_CHANGED) {
            val sosStatus: Int = Settings.Global.getInt(
                BaseApplication.getGlobalContext().contentResolver, "sos_status", 0
            )
            val tm = ContextCompat.getSystemService(
                BaseApplication.getGlobalContext(),
                TelephonyManager::class.java
            )
            // The !! throws if no TelephonyManager can be obtained from the application context,
            // which aborts the broadcast.
            val phoneState = tm!!.callState
            Logger.d("SosManager", "PHONE_STATE onReceive $phoneState, $sosStatus")
            when (phoneState) {
                TelephonyManager.CALL_STATE_OFFHOOK -> {
                    // Only a positive status is promoted, for example 1 becomes 2. A status of 0
                    // gives 0 here, so nothing is written and a normal call leaves the setting
                    // untouched.
                    val newSosStatus = if (sosStatus>0) 2 else 0
                    if (newSosStatus > 0) Settings.Global.putInt(
                        BaseApplication.getGlobalContext().contentResolver,
                        "sos_status", newSosStatus
                    )
                }
                // Idle only clears a status that was promoted to 2. A status still at 1 stays as
                // it is, and a ringing state is ignored.
                TelephonyManager.CALL_STATE_IDLE ->{
                    if (sosStatus==2){
                        Settings.Global.putInt(BaseApplication.getGlobalContext().contentResolver, "sos_status", 0)
                        SosManager.notifyObservers()
                    }
                }
            }
        }
    }
}
