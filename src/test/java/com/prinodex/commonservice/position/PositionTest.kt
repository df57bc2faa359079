/*
 * Robolectric tests call Position.executePosition with a push id and a mode, then check the JSON
 * bodies the fake backend receives on the location endpoint and the tracking-status endpoint.
 * Position keeps its state in static fields (mode, tracking count, the tracking-started flag and a
 * private wake lock), so setUp resets the mode and count, and the tests read the rest by
 * reflection. Runs finish asynchronously, so each test waits through TestHost.waitFor for a report
 * count, for the mode to return to MODE_UNKNOWN or MODE_WAIT_TRACKING, and for the wake lock to be
 * let go before starting the next run. Tracking rounds after the first are driven by firing the
 * LIVE_TRACKING alarm on the shadow AlarmManager.
 */
package com.prinodex.commonservice.position

import android.app.AlarmManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings

import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.alarms
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.TestHost.lte
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.modules.service.position.Position

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.WifiScanResultBuilder
import org.robolectric.util.ReflectionHelpers

/** Position reports from the device's cells, Wi-Fi and GPS, once and while tracking. */
@RunWith(RobolectricTestRunner::class)
class PositionTest {
    /**
     * Ticket the backend issues for Config.HC, stored under "sk_tk"; each report must carry it
     * back.
     */
    private lateinit var ticket: String
    private val context get() = TestHost.app

    @Before
    fun setUp() {
        TestHost.network(ConnectivityManager.TYPE_MOBILE)
        ticket = backend.ticketFor(Config.HC)
        Settings.Global.putString(context.contentResolver, "sk_tk", ticket)
        // Two LTE cells: the one flagged true is reported as "bts", the other in "nearbts".
        TestHost.cells(listOf(lte(101, 7, -95, true), lte(202, 8, -110, false)))
        // Static fields outlive a single test, so the mode and count are reset before each one.
        Position.mPositionMode = Position.MODE_UNKNOWN
        Position.mTrackingTimes = 0
    }

    /**
     * Reads the static lock "wl" by reflection once per test instance; isHeld on that object then
     * shows whether a run still holds it.
     */
    private val wakeLock = Position::class.java.getDeclaredField("wl").apply { isAccessible = true }
        .get(null) as PowerManager.WakeLock

    /**
     * Blocks until at least n location calls have arrived, then returns the nth body (n counts
     * from 1).
     */
    private fun reports(n: Int) = TestHost.waitFor("$n position reports") { backend.calls(IOT).size >= n }
        .let { backend.bodies(IOT)[n - 1] }

    /**
     * Like reports, but returns the whole call so both its JSON and its headers can be checked.
     */
    private fun trackingStatus(n: Int) = TestHost.waitFor("$n tracking status reports") {
        backend.calls(TRACKING).size >= n
    }.let { backend.calls(TRACKING)[n - 1] }

    /** Fired once the last round's job has left its loop (it lets the wake lock go as it leaves). */
    private fun fireTrackingAlarm() {
        // single() fails unless exactly one LIVE_TRACKING alarm is armed, so every parked round
        // must leave exactly one; idle runs the work the alarm posts.
        shadowOf(context.getSystemService(AlarmManager::class.java)).fireAlarm(alarms(LIVE_TRACKING).single())
        TestHost.idle()
    }

    @Test
    fun onceReportsCellsThenWifiThenGps() {
        // No Wi-Fi scan results and GPS is off, so this run reports cells only, giving accesstype
        // 0.
        Position().executePosition("once-1", Position.MODE_ONCE)
        var report = reports(1)
        assertEquals("0", report.get("accesstype").asString)
        assertEquals(ticket, report.get("ticket").asString)
        assertEquals("OpA", report.get("network").asString)
        assertEquals("262,1,7,101,-95", report.get("bts").asString)
        // Each neighbour entry ends in "|", the last one included.
        assertEquals("262,1,8,202,-110|", report.get("nearbts").asString)
        // The next run starts only after this one has let the wake lock go and reset the mode.
        TestHost.waitFor("wake lock released") { !wakeLock.isHeld && Position.mPositionMode == Position.MODE_UNKNOWN }

        // Both seen 2 s ago (timestamp: microseconds since boot).
        val seen = SystemClock.elapsedRealtime() * 1000 - 2_000_000
        // With scan results present the report switches to accesstype 1; each entry is
        // "bssid,rssi,,age|", where an age of 2,000,000 µs is written as 2000 ms.
        shadowOf(context.getSystemService(WifiManager::class.java)).setScanResults(listOf(
            WifiScanResultBuilder().setBssid("02:00:00:00:00:01").setRssi(-60).build().apply { timestamp = seen },
            WifiScanResultBuilder().setBssid("02:00:00:00:00:02").setRssi(-75).build().apply { timestamp = seen }
        ))
        Position().executePosition("once-2", Position.MODE_ONCE)
        report = reports(2)
        assertEquals("1", report.get("accesstype").asString)
        assertEquals("02:00:00:00:00:01,-60,,2000|02:00:00:00:00:02,-75,,2000|", report.get("macs").asString)
        TestHost.waitFor("second run done") { !wakeLock.isHeld && Position.mPositionMode == Position.MODE_UNKNOWN }

        val location = context.getSystemService(LocationManager::class.java)
        // With GPS enabled the third run waits for a fix, and its report comes only after the
        // simulated location.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        Position().executePosition("once-3", Position.MODE_ONCE)
        // Lets the run register its location listener before the fix is simulated.
        TestHost.idle()
        shadowOf(location).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.5
            longitude = 12.25
            accuracy = 18f
            time = 1_700_000_000_000
        })
        report = reports(3)
        assertEquals("2", report.get("accesstype").asString)
        assertEquals("55.5", report.get("lat").asString)
        assertEquals("12.25", report.get("lon").asString)
        // The accuracy of 18f is reported as the integer radius 18.
        assertEquals(18, report.get("radius").asInt)
        // The run must also remove its GPS listener once it has reported.
        TestHost.waitFor("GPS stopped") { !wakeLock.isHeld && shadowOf(location).getLocationUpdateListeners().isEmpty() }
    }

    @Test
    fun trackingRoundsReportUntilTheLimitOrAStop() {
        // Starting tracking sends status 1, with the push id carried in the H-Push-ID header.
        Position().executePosition("tracking_t1", Position.MODE_START_TRACKING)
        assertEquals(1, trackingStatus(1).json.get("status").asInt)
        assertEquals("tracking_t1", backend.calls(TRACKING)[0].headers["H-Push-ID"])
        // The session counts as started once status 1 is answered; a round before that sends it again.
        TestHost.waitFor("status 1 answered") { ReflectionHelpers.getStaticField<Boolean>(Position::class.java, "mTrackingStarted") }
        // The start round itself sends the first location report.
        reports(1)
        // Between rounds the mode parks at MODE_WAIT_TRACKING and the wake lock is let go.
        TestHost.waitFor("round parked") { Position.mPositionMode == Position.MODE_WAIT_TRACKING && !wakeLock.isHeld }

        fireTrackingAlarm()
        reports(2)
        TestHost.waitFor("second round parked") { Position.mPositionMode == Position.MODE_WAIT_TRACKING && !wakeLock.isHeld }
        // After the start round and one alarm round, the count reads 1.
        assertEquals(1, Position.mTrackingTimes)

        // The round that makes 78 ends tracking.
        Position.mTrackingTimes = 77
        // Setting 77 makes this alarm round the 78th: it still reports (three location calls in
        // all), then sends status 2, removes the alarm and resets the mode.
        fireTrackingAlarm()
        assertEquals(2, trackingStatus(2).json.get("status").asInt)
        TestHost.waitFor("tracking ended") { Position.mPositionMode == Position.MODE_UNKNOWN }
        assertTrue(alarms(LIVE_TRACKING).isEmpty())
        assertEquals(3, backend.calls(IOT).size)

        // A new session under a new push id starts again with status 1.
        Position().executePosition("tracking_t2", Position.MODE_START_TRACKING)
        assertEquals(1, trackingStatus(3).json.get("status").asInt)
        TestHost.waitFor("round done") { Position.mPositionMode == Position.MODE_WAIT_TRACKING && !wakeLock.isHeld }
        // Stopping with the session's push id sends status 2 under that id, resets the mode,
        // leaves no alarm and lets the wake lock go.
        Position().executePosition("tracking_t2", Position.MODE_STOP_TRACKING)
        val stop = trackingStatus(4)
        assertEquals(2, stop.json.get("status").asInt)
        assertEquals("tracking_t2", stop.headers["H-Push-ID"])
        assertEquals(Position.MODE_UNKNOWN, Position.mPositionMode)
        assertTrue(alarms(LIVE_TRACKING).isEmpty())
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun branchesThatReportNothingOrOnlyThePushResult() {
        // Power saving above 1 skips; the same push id again is dropped.
        Settings.Global.putInt(context.contentResolver, "powerSavingMode", 2)
        // Each call in this test is checked right after it returns, with no wait, for the mode to
        // stay MODE_UNKNOWN.
        Position().executePosition("b-1", Position.MODE_ONCE)
        assertEquals(Position.MODE_UNKNOWN, Position.mPositionMode)
        Settings.Global.putInt(context.contentResolver, "powerSavingMode", 1)
        Position().executePosition("b-1", Position.MODE_ONCE)
        assertEquals(Position.MODE_UNKNOWN, Position.mPositionMode)

        // No cell list: nothing for a once request, a tracking round is still counted and re-armed.
        TestHost.cells(null)
        Position().executePosition("b-2", Position.MODE_ONCE)
        assertEquals(Position.MODE_UNKNOWN, Position.mPositionMode)
        Position().executePosition("tracking_b3", Position.MODE_START_TRACKING)
        // The tracking round keeps its mode and arms exactly one alarm, even without cells.
        assertEquals(Position.MODE_START_TRACKING, Position.mPositionMode)
        assertEquals(1, alarms(LIVE_TRACKING).size)

        // A once request during tracking answers the push only; no network: nothing.
        Position().executePosition("b-4", Position.MODE_ONCE)
        // The once request is answered on the push-result endpoint under its own id, not with a
        // location report.
        TestHost.waitFor("push result") { backend.calls("/v2/fcm/result").isNotEmpty() }
        assertEquals("b-4", backend.calls("/v2/fcm/result")[0].headers["H-Push-ID"])
        Position().executePosition("tracking_b3", Position.MODE_STOP_TRACKING)
        TestHost.network(null)
        // Cells are back, so only the missing network explains the empty outcome below.
        TestHost.cells(listOf(lte(101, 7, -95, true)))
        Position().executePosition("b-5", Position.MODE_ONCE)
        assertEquals(Position.MODE_UNKNOWN, Position.mPositionMode)
        assertFalse(wakeLock.isHeld)
        // Lets pending work finish, so the empty check below is not just early.
        TestHost.settle()
        assertTrue(backend.calls(IOT).isEmpty())
    }

    /**
     * Endpoint paths the fake backend records calls under, and the alarm action that tracking
     * rounds are armed with.
     */
    private companion object {
        const val IOT = "/api/v2/locatectx/location/iot"
        const val TRACKING = "/v2/location/tracking/status"
        const val LIVE_TRACKING = "com.prinodex.commonservice.action.LIVE_TRACKING"
    }
}
