/*
 * Switches the watch into and out of restricted states, stored as an ordinal in the global
 * disable_status setting. Enabling a state only takes effect when its ordinal exceeds the current
 * one. Disabling only acts on the state in force and falls back to whatever lower state still
 * applies. The ringer mode is saved to soundMode_f and silenced on entry from NONE, then restored
 * on falling below S_MODE.
 */
package com.prinodex.commonservice.modules

import android.content.ComponentName
import android.content.Intent
import android.provider.Settings
import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.utils.Logger
import com.prinodex.commonservice.utils.TeleUtil

object ForbiddenManager {
    private const val TAG: String = "ForbiddenManager"
    private const val DEFAULT = 0

    /**
     * SoundManager.ringerMode and soundMode_f hold these ordinals, and NORMAL (2) in soundMode_f
     * also means no mode is saved.
     */
    enum class RingerMode {
        SILENT, VIBRATE_ONLY, NORMAL
    }

    /**
     * Ordinal order is priority: HIGH_TEMP (3) overrides S_MODE (2), which overrides CHARGING (1).
     */
    enum class ForbiddenType {
        NONE, CHARGING, S_MODE, HIGH_TEMP
    }

    fun changeForbiddenState(type: ForbiddenType, enable: Boolean) {
        // Nothing changes until the onboarding_process setting reaches 2 and boot has completed.
        if (Settings.Global.getInt(BaseApplication.globalContext.contentResolver,
                        "onboarding_process", DEFAULT) < 2 || !WatchStateChangeImpl.watchBaseInfo.bootCompleted) {
            Logger.d(TAG, "onBoarding in progress, donot disable")
            return
        }
        val forbiddenStatus = Settings.Global.getInt(BaseApplication.globalContext.contentResolver,
                "disable_status", DEFAULT)
        val silentMode = Settings.Global.getInt(BaseApplication.globalContext.contentResolver,
                "silent_status", DEFAULT)
        if (enable && type.ordinal > forbiddenStatus) {
            if (forbiddenStatus == DEFAULT && type != ForbiddenType.CHARGING) {
                // The current mode is saved only when none is stored, so a second entry cannot
                // overwrite it with SILENT.
                if (Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "soundMode_f", RingerMode.NORMAL.ordinal) == RingerMode.NORMAL.ordinal) {
                    Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "soundMode_f", SoundManager.ringerMode)
                }
                SoundManager.ringerMode = RingerMode.SILENT.ordinal
            }
            Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "disable_status", type.ordinal)
            // A zero close_disable brings the launcher's main activity to the front and ends any
            // ongoing call.
            if (Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "close_disable", DEFAULT) == DEFAULT) {
                val intent = Intent()
                intent.component = ComponentName("com.xplora.xplauncher", "com.xplora.xplauncher.activity.MainActivity")
                BaseApplication.globalContext.startActivity(intent)
                TeleUtil.endCall()
            }
        } else if (!enable && type.ordinal == forbiddenStatus) {
            // Example: disabling HIGH_TEMP while charging with silent_status 0 falls back to
            // CHARGING (1).
            val fallbackStatus = if (silentMode > DEFAULT) {
                ForbiddenType.S_MODE.ordinal
            } else if (WatchStateChangeImpl.watchBaseInfo.isCharging) {
                ForbiddenType.CHARGING.ordinal
            } else {
                ForbiddenType.NONE.ordinal
            }
            Logger.d(TAG, "forbiddenStatus --- $type")
            if (fallbackStatus < ForbiddenType.S_MODE.ordinal) {
                SoundManager.ringerMode = Settings.Global.getInt(BaseApplication.globalContext.contentResolver, "soundMode_f", RingerMode.NORMAL.ordinal)
                Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "soundMode_f", RingerMode.NORMAL.ordinal)
            }
            Settings.Global.putInt(BaseApplication.globalContext.contentResolver, "disable_status", fallbackStatus)
        }
    }
}
