/*
 * Reacts to system broadcasts for time change, battery change and SIM state change. Time changes
 * are only forwarded to WatchStateChangeImpl. Battery broadcasts are compared with the state kept
 * in WatchStateChangeImpl.watchBaseInfo from earlier broadcasts: last level, charging flag, last
 * reported level, temperature status and shutdown flag. From that comparison the receiver reports
 * to the server, toggles ForbiddenManager states, shows or cancels notifications, or starts a
 * shutdown. The stored battery level is overwritten last, so every earlier step compares against
 * the previous broadcast's level. SIM broadcasts may open an install screen in another package
 * once onboarding and boot are done.
 */
package com.prinodex.commonservice.modules.callbacks

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.SystemProperties
import android.provider.Settings
import android.telephony.TelephonyManager

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.HighTempStatus
import com.prinodex.commonservice.model.http.xplora.PercentReq
import com.prinodex.commonservice.modules.ForbiddenManager
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.OtaManager
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.XPHttpServiceExecutor
import com.prinodex.commonservice.ui.activity.EmptyActivity
import com.prinodex.commonservice.utils.Logger
import com.prinodex.commonservice.utils.WatchPowerHelper

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SystemInfoReceiver : BroadcastReceiver() {
    companion object {
        const val TAG = "SystemInfoReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_TIME_CHANGED -> WatchStateChangeImpl.onTimeSet()
            Intent.ACTION_BATTERY_CHANGED -> {
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                WatchStateChangeImpl.watchBaseInfo.batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
                // The default of -1 matches neither plug constant, so a missing extra counts as
                // not charging, as does any other plug type such as wireless.
                val plug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
                val plugged = plug == BatteryManager.BATTERY_PLUGGED_AC || plug == BatteryManager.BATTERY_PLUGGED_USB
                Logger.d(TAG, "on battery change level: $level +++")

                // This value is read before the temperature checks and is used only in the
                // recovery branch below.
                val disableStatus = Settings.Global.getInt(BaseApplication.getGlobalContext().contentResolver, "disable_status", 0)
                // EXTRA_TEMPERATURE is given in tenths of a degree Celsius, so 500 means 50.0 °C.
                if (WatchStateChangeImpl.watchBaseInfo.batteryTemp >= 500) {
                    WatchStateChangeImpl.watchBaseInfo.tempStatus = HighTempStatus.DISABLE.ordinal
                    reportBattery(level, plugged, WatchStateChangeImpl.watchBaseInfo.tempStatus)
                    ForbiddenManager.changeForbiddenState(ForbiddenManager.ForbiddenType.HIGH_TEMP, true)
                }

                if (WatchStateChangeImpl.watchBaseInfo.batteryTemp >= 500) {
                    WatchStateChangeImpl.watchBaseInfo.tempStatus = HighTempStatus.SHUTDOWN.ordinal
                    reportBattery(level, plugged, WatchStateChangeImpl.watchBaseInfo.tempStatus)
                }
                // 400 means 40.0 °C. Recovery clears the HIGH_TEMP restriction only when
                // disable_status is also 3. Between 40.1 and 49.9 °C nothing changes, which keeps
                // the state from flapping around a single threshold.
                if (WatchStateChangeImpl.watchBaseInfo.batteryTemp <= 400) {
                    if (disableStatus == 3) { //if the battery temp recovered to normal
                        WatchStateChangeImpl.watchBaseInfo.tempStatus = HighTempStatus.OFF.ordinal
                        reportBattery(level, plugged, WatchStateChangeImpl.watchBaseInfo.tempStatus)
                        ForbiddenManager.changeForbiddenState(ForbiddenManager.ForbiddenType.HIGH_TEMP, false)
                    }
                }
                // A report is sent only for an activated watch, and only when the charging state
                // flipped or the level reached a new multiple of 10. For example, a drop from 41
                // to 40 reports, but a second broadcast at 40 does not, because batteryLastReport
                // is already 40.
                if (WatchStateChangeImpl.watchBaseInfo.activated
                    && (plugged != WatchStateChangeImpl.watchBaseInfo.isCharging
                            || level % 10 == 0 && level != WatchStateChangeImpl.watchBaseInfo.batteryLastReport)
                ) reportBattery(level, plugged, WatchStateChangeImpl.watchBaseInfo.tempStatus)
                // The nodes are visited in order, and the loop stops at the first node that
                // triggers a notification, so at most one low-battery action happens per
                // broadcast.
                for (lowBattery in Config.LOW_BATTERY_NOTIFY_NODE) {
                    // A node is skipped when the level is above it, when the previous level was
                    // already at or below it (unless the level is 2 or less or no previous level
                    // is known, -1), or when this level was already notified. For example, with
                    // node 10, a drop from 12 to 10 notifies, but a repeat broadcast at 10 is
                    // skipped because the previous level is now 10.
                    if (
                        level > lowBattery
                        || WatchStateChangeImpl.watchBaseInfo.battery <= lowBattery && level > 2
                                && WatchStateChangeImpl.watchBaseInfo.battery != -1
                        || level >= NotificationManager.batteryNotifyLevel && NotificationManager.batteryNotifyLevel != -1
                    ) {
                        // If the level has climbed back above a node that the previous level had
                        // not exceeded, the low-battery notification is withdrawn.
                        if (WatchStateChangeImpl.watchBaseInfo.battery <= lowBattery && level > lowBattery) NotificationManager.cancelBatteryLowNotify()
                        continue
                    }
                    // Recording the notified level lets the skip test suppress further
                    // notifications until the level falls below this value.
                    NotificationManager.batteryNotifyLevel = level
                    // The shuttingDown flag ensures shutdown starts only once. The return skips the
                    // charging and battery-level updates below.
                    if (level <= 2 && !WatchStateChangeImpl.watchBaseInfo.shuttingDown) {
                        WatchStateChangeImpl.watchBaseInfo.shuttingDown = true
                        val i = Intent(BaseApplication.getGlobalContext(), EmptyActivity::class.java)
                        i.putExtra("type", 1)
                        BaseApplication.getGlobalContext().startActivity(i)
                        WatchPowerHelper.doShutdown()
                        return
                    } else {
                        if (!WatchStateChangeImpl.watchBaseInfo.shuttingDown) {
                            NotificationManager.showBatteryLowNotify()
                            reportBattery(level, plugged, WatchStateChangeImpl.watchBaseInfo.tempStatus)
                        }
                    }
                    break
                }
                Logger.d(TAG, "chargeStatus $plugged")
                if (plugged != WatchStateChangeImpl.watchBaseInfo.isCharging) {
                    WatchStateChangeImpl.watchBaseInfo.isCharging = plugged
                    if (plugged) {
                        NotificationManager.cancelBatteryLowNotify()
                        NotificationManager.showChargingNotify()
                        ForbiddenManager.changeForbiddenState(ForbiddenManager.ForbiddenType.CHARGING, true)
                        Logger.d(TAG, "chargeStatus 111111111111")
                    } else {
                        NotificationManager.cancelChargingNotify()
                        ForbiddenManager.changeForbiddenState(ForbiddenManager.ForbiddenType.CHARGING, false)
                        Logger.d(TAG, "chargeStatus 2222222222222222")
                    }
                }
                // The stored battery level starts at -1 before any reading, so the first broadcast
                // counts as a rise. A rise to 35 or more forces an update check.
                if (level > WatchStateChangeImpl.watchBaseInfo.battery) //charging
                    if (level >= 35) OtaManager.forceCheck(false)
                WatchStateChangeImpl.watchBaseInfo.battery = level
            }
            // Returning early when onboarding is below 2, boot is not complete or the build is a
            // factory image means no SIM prompt appears during setup.
            Intent.ACTION_SIM_STATE_CHANGED -> {
                val isFactoryImage = SystemProperties.getBoolean("persist.sys.factoryimage", false)
                val onboardingProgress = Settings.Global.getInt(BaseApplication.getGlobalContext().contentResolver, "onboarding_process", 0)

                if (onboardingProgress < 2 || !WatchStateChangeImpl.watchBaseInfo.bootCompleted || isFactoryImage) {
                    Logger.d(TAG, "onBoarding in progress, donot disable")
                    return
                }
                if (isSimAbsent) {
                    val sim = Intent()
                    // NEW_TASK is needed because the activity is started from the application
                    // context rather than from an activity.
                    sim.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    sim.component = ComponentName(
                        "com.xplora.xponboarding",
                        "com.xplora.xponboarding.Activity.SimInstallActivity"
                    )
                    sim.putExtra("intent_from", 1)
                    BaseApplication.getGlobalContext().startActivity(sim)
                }
            }
        }
    }

    /**
     * Only SIM_STATE_ABSENT counts as absent. Locked, unknown or not-ready states are treated as
     * present and do not open the install screen.
     */
    private val isSimAbsent: Boolean
        get() {
            val tm = BaseApplication.getGlobalContext().getSystemService(
                Context.TELEPHONY_SERVICE
            ) as TelephonyManager

            return when (tm.simState) {
                TelephonyManager.SIM_STATE_ABSENT -> {
                    true
                }
                else -> {
                    false
                }
            }
        }

    /**
     * batteryLastReport is updated synchronously before the request is launched, so the duplicate
     * check on the next broadcast sees it even if the request is still running or fails. The
     * request is fire-and-forget on GlobalScope, and its result is not checked here.
     */
    private fun reportBattery(level: Int, charging: Boolean, tempStatus: Int) {
        WatchStateChangeImpl.watchBaseInfo.batteryLastReport = level
        GlobalScope.launch {
            // The temperature is read again inside the coroutine, so it can reflect a newer
            // broadcast than the level and status passed in.
            val req = PercentReq(level.toString(), charging, WatchStateChangeImpl.watchBaseInfo.batteryTemp.toString(), tempStatus)
            XPHttpServiceExecutor.execute(null, req, FlowableFactory.getFlowable("/v2/battery/percent", req, null))
        }
    }
}
