/*
 * Checks three device reactions: a missing SIM opens the SIM install screen, call states move
 * sos_status and notify SosManager observers, and ForbiddenManager's disable states set
 * disable_status. Those disable states also silence and restore the ringer, open the launcher and
 * end calls. phone and audio are getters, so each use reads the current Robolectric service.
 * started() pops the next started activity, and callsEnded() counts "endCall" lines logged under
 * the TeleUtil tag. Before each test, the boot is marked complete and onboarding_process is set to
 * 2.
 */
package com.prinodex.commonservice.device

import android.content.Intent
import android.media.AudioManager
import android.telephony.TelephonyManager

import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.global
import com.prinodex.commonservice.TestHost.info
import com.prinodex.commonservice.TestHost.send
import com.prinodex.commonservice.modules.ForbiddenManager
import com.prinodex.commonservice.modules.ForbiddenManager.ForbiddenType
import com.prinodex.commonservice.modules.SosManager

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class DeviceCallTest {
    private val phone get() = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val audio get() = app.getSystemService(AudioManager::class.java)
    private val launcher = "com.xplora.xplauncher.activity.MainActivity"

    private fun started() = shadowOf(app).nextStartedActivity?.component?.className
    /**
     * Counts the endCall log lines, which serve as the evidence that a call was ended.
     */
    private fun callsEnded() = ShadowLog.getLogsForTag("TeleUtil").count { it.msg.startsWith("endCall") }

    @Before
    fun bootedAfterOnboarding() {
        info.bootCompleted = true
        global("onboarding_process", 2)
    }

    @Test
    fun simAbsentAsksForTheSimInstallScreenOnlyAfterOnboarding() {
        // Sets the SIM state first and then broadcasts it, so the receiver reads the new state.
        fun simChanged(state: Int) {
            phone.setSimState(state)
            send(Intent(Intent.ACTION_SIM_STATE_CHANGED))
        }
        // Each of the next four changes fails one condition: onboarding is not done, the factory
        // image property is on, boot is not complete, or the SIM is ready.
        global("onboarding_process", 1)
        simChanged(TelephonyManager.SIM_STATE_ABSENT)
        global("onboarding_process", 2)
        ShadowSystemProperties.override("persist.sys.factoryimage", "true")
        simChanged(TelephonyManager.SIM_STATE_ABSENT)
        ShadowSystemProperties.override("persist.sys.factoryimage", "false")
        info.bootCompleted = false
        simChanged(TelephonyManager.SIM_STATE_ABSENT)
        info.bootCompleted = true
        simChanged(TelephonyManager.SIM_STATE_READY)
        // nextStartedActivity returns the earliest start it has not yet returned, so this single
        // null proves none of the four changes started anything.
        assertNull(shadowOf(app).nextStartedActivity)

        simChanged(TelephonyManager.SIM_STATE_ABSENT)
        val sim = shadowOf(app).nextStartedActivity
        assertEquals("com.xplora.xponboarding.Activity.SimInstallActivity", sim.component!!.className)
        assertEquals(1, sim.getIntExtra("intent_from", 0))
        // The SIM install screen is started with FLAG_ACTIVITY_NEW_TASK, which Android needs for
        // an activity started from a non-activity context.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, sim.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test
    fun sosCallGoesTo2OffHookAndIsClearedAtIdleWithObserversTold() {
        var told = 0
        // The lambda ends in Unit so that it is a () -> Unit observer, and told counts its calls.
        val observer = { told++; Unit }
        SosManager.addObserver(observer)
        fun callState(state: Int) {
            phone.setCallState(state)
            send(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
        }
        global("sos_status", 0)
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        // An off-hook call leaves sos_status alone while it is 0.
        assertEquals(0, global("sos_status"))

        global("sos_status", 1)
        callState(TelephonyManager.CALL_STATE_IDLE)
        // Going idle with sos_status 1 leaves it at 1 and does not notify the observer.
        assertEquals(listOf(1, 0), listOf(global("sos_status"), told))
        callState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(2, global("sos_status"))
        callState(TelephonyManager.CALL_STATE_IDLE)
        // Only an SOS call that reached 2 is cleared to 0 at idle, and the observer is told
        // exactly once.
        assertEquals(listOf(0, 1), listOf(global("sos_status"), told))
        // The observer is removed so later tests do not call this counter.
        SosManager.removeObserver(observer)
    }

    @Test
    fun forbiddenLevelsSilenceAndRestoreTheRingerAndOpenTheLauncher() {
        global("close_disable", 0)
        global("disable_status", 0)
        global("silent_status", 0)
        // The loop runs once with vibrate and once with normal, to show the ringer returns to
        // whichever mode it had.
        listOf(AudioManager.RINGER_MODE_VIBRATE, AudioManager.RINGER_MODE_NORMAL).forEach { mode ->
            audio.ringerMode = mode
            ForbiddenManager.changeForbiddenState(ForbiddenType.HIGH_TEMP, true)
            assertEquals(listOf(3, AudioManager.RINGER_MODE_SILENT), listOf(global("disable_status"), audio.ringerMode))
            assertEquals(launcher, started())
            ForbiddenManager.changeForbiddenState(ForbiddenType.S_MODE, true)
            // S_MODE set while HIGH_TEMP is on keeps disable_status at 3.
            assertEquals(3, global("disable_status"))
            ForbiddenManager.changeForbiddenState(ForbiddenType.HIGH_TEMP, false)
            // S_MODE was set while silent_status was 0, and it does not hold disable_status up
            // once HIGH_TEMP is cleared.
            assertEquals(listOf(0, mode), listOf(global("disable_status"), audio.ringerMode))
        }
        // One call is ended each time HIGH_TEMP turns on, which happens twice across the two loop
        // passes.
        assertEquals(2, callsEnded())

        info.isCharging = true
        ForbiddenManager.changeForbiddenState(ForbiddenType.CHARGING, true)
        global("silent_status", 1)
        ForbiddenManager.changeForbiddenState(ForbiddenType.S_MODE, true)
        // With silent_status 1, S_MODE gives 2 and leaves the ringer at NORMAL, the mode left by
        // the loop.
        assertEquals(listOf(2, AudioManager.RINGER_MODE_NORMAL), listOf(global("disable_status"), audio.ringerMode))
        ForbiddenManager.changeForbiddenState(ForbiddenType.CHARGING, false)
        assertEquals(2, global("disable_status"))
        global("silent_status", 0)
        ForbiddenManager.changeForbiddenState(ForbiddenType.S_MODE, false)
        // With S_MODE cleared and info.isCharging still true, disable_status ends at 1.
        assertEquals(1, global("disable_status"))
    }

    @Test
    fun forbiddenDoesNothingWhileOnboardingAndSkipsLauncherWhenCloseDisable() {
        global("disable_status", 0)
        audio.ringerMode = AudioManager.RINGER_MODE_NORMAL
        global("onboarding_process", 1)
        ForbiddenManager.changeForbiddenState(ForbiddenType.HIGH_TEMP, true)
        // While onboarding is at 1, turning HIGH_TEMP on changes neither disable_status nor the
        // ringer.
        assertEquals(listOf(0, AudioManager.RINGER_MODE_NORMAL), listOf(global("disable_status"), audio.ringerMode))

        global("onboarding_process", 2)
        global("close_disable", 1)
        ForbiddenManager.changeForbiddenState(ForbiddenType.HIGH_TEMP, true)
        assertEquals(3, global("disable_status"))
        // With close_disable 1, the disable still applies, but the launcher is not started and no
        // call is ended.
        assertEquals(listOf(null, 0), listOf(started(), callsEnded()))
    }
}
