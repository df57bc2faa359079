/*
 * Covers what application start and ACTION_BOOT_COMPLETED set up. At start this includes the
 * global context, Config.HC from Udid, the registered broadcast receivers and the OTA SDK's device
 * check. At boot it includes seeding eleven local watchfaces once, clearing the disable, silent
 * and sos flags and the step count, and scheduling the midnight RESET_STEP alarm. Boot also
 * registers SensorListener and creates the media folders. The diagnostic notification and the step
 * counter events are also covered. localWatchfaces and resetStepAlarm read the database and the
 * AlarmManager shadow again on each use.
 */
package com.prinodex.commonservice.device

import android.app.AlarmManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager

import com.globe.udid.Udid
import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.R
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.db
import com.prinodex.commonservice.TestHost.global
import com.prinodex.commonservice.TestHost.idle
import com.prinodex.commonservice.TestHost.info
import com.prinodex.commonservice.TestHost.notification
import com.prinodex.commonservice.TestHost.ota
import com.prinodex.commonservice.TestHost.otaCheck
import com.prinodex.commonservice.TestHost.send
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.modules.OtaManager
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.goplay.GoplayContentManager
import com.prinodex.commonservice.modules.service.sensor.SensorListener
import com.prinodex.commonservice.utils.FileUtil

import java.io.File
import java.util.Calendar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DeviceStartTest {
    private val sensors get() = app.getSystemService(SensorManager::class.java)
    private val localWatchfaces get() =
        DatabaseManager.queryContentsByType(GoplayContentManager.ContentType.TYPE_WATCHFACE_LOCAL.ordinal)

    /**
     * Takes the last scheduled alarm whose PendingIntent carries RESET_STEP, or null if no such
     * alarm is scheduled.
     */
    private fun resetStepAlarm() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .lastOrNull { shadowOf(it.operation).savedIntent.action == "com.prinodex.commonservice.action.RESET_STEP" }

    private fun boot() = send(Intent(Intent.ACTION_BOOT_COMPLETED))

    @Test
    fun appStartSetsValuesAndJoinsReceiversAndOtaSdk() {
        assertTrue(BaseApplication.getGlobalContext() === app)
        assertEquals(Udid.getUdid(app), Config.HC)
        // Collects every action from every registered receiver's filter, whichever receiver
        // registered it.
        val actions = shadowOf(app).registeredReceivers.flatMap { it.intentFilter.actionsIterator().asSequence().toList() }
        assertTrue(actions.containsAll(listOf(Intent.ACTION_TIME_CHANGED, Intent.ACTION_BATTERY_CHANGED,
            Intent.ACTION_SIM_STATE_CHANGED, TelephonyManager.ACTION_PHONE_STATE_CHANGED,
            Intent.ACTION_BOOT_COMPLETED, ConnectivityManager.CONNECTIVITY_ACTION)))
        // The OTA SDK OtaManager set up asks the OTA server about this device.
        otaCheck { OtaManager.forceCheck(true) }
        // The check's text is also the failure message, so a miss shows what was sent.
        assertTrue(ota.checks.last().toString(), ota.checks.last().toString().contains(Udid.getUdid(app)))
    }

    @Test
    fun bootCompletedSetsTheWatchUpAndSeedsWatchfacesOnce() {
        // The step counter must exist before boot for SensorListener to register on it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        // Deleting the local watchfaces lets boot's seeding be seen starting from none.
        db.delete("goplay_content", "type = ?", arrayOf(GoplayContentManager.ContentType.TYPE_WATCHFACE_LOCAL.ordinal.toString()))
        // The flags are set to 2 and the step count is raised by 57 so that boot's reset to 0 is
        // visible.
        listOf("disable_status", "silent_status", "sos_status").forEach { global(it, 2) }
        DatabaseManager.updateStep(DatabaseManager.queryCurrentStep() + 57)
        info.networkType = NetworkType.NETWORK_WIFI
        TestHost.clockNow()

        boot()

        assertTrue(info.bootCompleted)
        // Boot seeds eleven rows titled watchface_local_0 through watchface_local_10.
        assertEquals((0..10).map { "watchface_local_$it" }, localWatchfaces.map { it.title })
        assertEquals(listOf(0, 0, 0), listOf("disable_status", "silent_status", "sos_status").map { global(it) })
        assertEquals(0, DatabaseManager.queryCurrentStep())
        val reset = Calendar.getInstance().apply { timeInMillis = resetStepAlarm()!!.triggerAtTime }
        // The reset alarm fires at exactly midnight. The next line places it within 86,400,000 ms,
        // one day, of now.
        assertEquals(listOf(0, 0, 0, 0), listOf(Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).map { reset.get(it) })
        assertTrue(reset.timeInMillis - System.currentTimeMillis() in 1..86_400_000)
        assertTrue(shadowOf(sensors).hasListener(SensorListener))
        listOf(FileUtil.voiceDir, FileUtil.photoDir, FileUtil.videoDir, FileUtil.musicDir).forEach {
            assertTrue(it, File(it).isDirectory)
        }

        // The test waits for init from the first boot before booting again.
        TestHost.waitFor("init") { TestHost.initStartedSince(0) && info.inited }

        boot()
        // Still eleven after the second boot, so the seeding is not repeated.
        assertEquals(11, localWatchfaces.size)
    }

    @Test
    fun bootShowsTheDiagnosticNotificationByStatus() {
        val logging = app.getSharedPreferences("diagnostic", 0)
        val log = File(app.filesDir, "diag/a.log")
        // Reads the text extra of notification 34, or null if it is not posted.
        fun text() = notification(34)?.extras?.getCharSequence("android.text")?.toString()

        logging.edit().putBoolean("logging", true).commit()
        boot()
        assertEquals(app.getString(R.string.running), text())

        logging.edit().putBoolean("logging", false).commit()
        log.parentFile!!.mkdirs()
        log.writeText("log")
        boot()
        // With logging off but a log file present, the notification shows pending instead of
        // running.
        assertEquals(app.getString(R.string.pending), text())

        log.delete()
        boot()
        // With no logging and no log file, no notification is posted.
        assertNull(notification(34))
    }

    @Test
    fun stepCounterEventsAreStoredAndResetByTheDailyAlarm() {
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER))
        boot()
        val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // Each event carries the counter's cumulative total since the sensor started, not a step
        // delta.
        fun walk(total: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(counter).setValues(floatArrayOf(total)).setTimestamp(1).build())

        walk(100f)
        val first = DatabaseManager.queryCurrentStep()
        walk(130f)
        // Stored steps grow by the difference between readings: 130 − 100 = 30. The first value is
        // not checked exactly.
        assertEquals(first + 30, DatabaseManager.queryCurrentStep())

        resetStepAlarm()!!.operation!!.send()
        // idle lets the alarm's broadcast be handled before the count is read.
        idle()
        assertEquals(0, DatabaseManager.queryCurrentStep())
        walk(142f)
        // After the reset, counting continues from the last reading: 142 − 130 = 12.
        assertEquals(12, DatabaseManager.queryCurrentStep())
    }
}
