/*
 * Sends ACTION_BATTERY_CHANGED broadcasts with a level, a plug type and a temperature, then checks
 * what they cause. The effects covered are reports to /v2/battery/percent, the charging
 * notification and disable_status, low-battery notifications and the shutdown, and the
 * high-temperature disable. bootedWatchOnline sets up a booted watch on mobile data at full
 * battery before each test. reports() keeps a running offset in seen, so each call returns only
 * the reports made since the previous call.
 */
package com.prinodex.commonservice.device

import android.content.Intent
import android.os.BatteryManager

import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.TestHost.global
import com.prinodex.commonservice.TestHost.info
import com.prinodex.commonservice.TestHost.notification
import com.prinodex.commonservice.TestHost.ota
import com.prinodex.commonservice.TestHost.otaCheck
import com.prinodex.commonservice.TestHost.send
import com.prinodex.commonservice.TestHost.waitFor
import com.prinodex.commonservice.model.HighTempStatus
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.ui.activity.EmptyActivity

import com.google.gson.JsonObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceBatteryTest {
    private val chargingId = 28
    private val lowId = 27
    /**
     * The number of reports already handed out by reports(). It is never reset within a test.
     */
    private var seen = 0

    /** The reports the back end stand-in got since the last call, waiting for count of them. */
    private fun reports(count: Int): List<JsonObject> {
        // Waits for at least seen + count reports. It then returns every report past seen, which
        // can be more than count, and advances seen by that number. For example, with seen 0 and
        // count 4, the first four or more reports come back and seen becomes at least 4.
        waitFor("$count battery reports") { backend.bodies("/v2/battery/percent").size >= seen + count }
        return backend.bodies("/v2/battery/percent").drop(seen).also { seen += it.size }
    }

    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so the default 300 is 30.0 °C and 400 is
     * 40.0 °C.
     */
    private fun battery(level: Int, plug: Int = 0, temp: Int = 300) = send(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_PLUGGED, plug)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, temp))

    @Before
    fun bootedWatchOnline() {
        info.bootCompleted = true
        info.networkType = NetworkType.NETWORK_MOBILE
        info.battery = 100
        // Reset before every test because NotificationManager is a shared object, and a level left
        // from an earlier test would otherwise carry over.
        NotificationManager.batteryNotifyLevel = -1
        global("onboarding_process", 2)
        // With close_disable 1, a disable state does not open the launcher (see DeviceCallTest).
        global("close_disable", 1)
    }

    @Test
    fun batteryReportsPlugChangesAndNewTenthsWhileActivated() {
        info.activated = true
        val checks = ota.checks.size
        battery(30)
        battery(34, BatteryManager.BATTERY_PLUGGED_USB)
        assertNotNull(notification(chargingId))
        assertEquals(1, global("disable_status"))
        // A charging broadcast at 35% is expected to trigger exactly one OTA check. The final
        // assertion checks this against the count taken at the start.
        otaCheck { battery(35, BatteryManager.BATTERY_PLUGGED_USB) }
        battery(35)
        assertNull(notification(chargingId))
        assertEquals(0, global("disable_status"))
        info.activated = false
        battery(30)
        info.activated = true
        battery(30)
        val sent = reports(4).map { "${it["level"].asString} ${it["charging"].asBoolean} ${it["temperature"].asString}" }
        // Of the six broadcasts, only four reports arrive. There is no "35 true", and "30 false"
        // appears only twice, so the USB broadcast at 35% and one 30% broadcast send nothing. The
        // lists are sorted because the reports may arrive in any order.
        assertEquals(listOf("30 false 300", "34 true 300", "35 false 300", "30 false 300").sorted(), sent.sorted())
        assertEquals(checks + 1, ota.checks.size)
    }

    @Test
    fun lowBatteryNotifiesAtEachNodeAndShutsDownOnce() {
        info.activated = false
        battery(25)
        battery(20)
        assertNotNull(notification(lowId))
        battery(15)
        battery(10)
        battery(5)
        // While not activated, reports are still sent at 20, 10 and 5, but not at 25 or 15.
        assertEquals(listOf("20", "10", "5").sorted(), reports(3).map { it["level"].asString }.sorted())

        battery(2)
        // Two activities start at 2%, and their order is not checked, so both are taken before
        // searching them.
        val started = listOf(shadowOf(app).nextStartedActivity, shadowOf(app).nextStartedActivity)
        assertEquals(1, started.first { it.component?.className == EmptyActivity::class.java.name }.getIntExtra("type", 0))
        assertTrue(started.any { it.action == "com.android.internal.intent.action.REQUEST_SHUTDOWN" })
        battery(1)
        // A second low reading starts nothing more, so the shutdown is requested only once.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun highTemperatureDisablesUntilItIsBackAt40C() {
        // Pairs each report's temperature with its tempStatus ordinal.
        fun sent(count: Int) = reports(count).map { it["temperature"].asString to it["tempStatus"].asInt }
        info.activated = false
        battery(80, BatteryManager.BATTERY_PLUGGED_AC)
        // Plugging in alone raises disable_status to 1. At 50.0 °C it becomes 3.
        assertEquals(1, global("disable_status"))
        battery(80, BatteryManager.BATTERY_PLUGGED_AC, 500)
        assertEquals(3, global("disable_status"))
        assertTrue(sent(2).contains("500" to HighTempStatus.DISABLE.ordinal))
        battery(80, 0, 510)
        battery(80, 0, 450)
        // Both 51.0 °C and 45.0 °C keep the disable. Only the drop to 40.0 °C clears it and
        // reports OFF.
        assertEquals(3, global("disable_status"))
        battery(80, 0, 400)
        assertEquals(0, global("disable_status"))
        assertTrue(sent(3).contains("400" to HighTempStatus.OFF.ordinal))
    }
}
