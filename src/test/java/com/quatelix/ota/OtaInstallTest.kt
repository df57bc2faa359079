/*
 * Exercises the OTA client's install side. It covers the A/B install through UpdateEngine, with a
 * reboot and a report once the new version runs, and recovery installs with their command and
 * reboot reason. It also covers the battery and payload checks, install windows that either
 * install now or set an alarm, and the package sha1 and certificate checks. Most tests publish a
 * package for key k1, mark it downloaded with TestHost.downloaded(), start the install and watch
 * RsUiStage, RsUserData and the power manager shadow's reboots. Where background work could race
 * the assertions, the test holds the AsyncTask executor or sets SystemClock itself.
 */
package com.quatelix.ota

import android.os.PowerManager
import android.os.SystemClock
import android.os.UpdateEngine
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.ota
import com.prinodex.commonservice.TestHost.waitFor
import com.prinodex.commonservice.modules.OtaManager
import com.quatelix.ota.custmor.base.RsFirmwareVerify
import com.quatelix.ota.custmor.base.RsTimeInstall
import com.quatelix.ota.db.RsFwUpdatePackageDB
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsUiStage
import com.quatelix.ota.main.RsUserData
import com.quatelix.ota.stub.ShadowRecoverySystem
import com.quatelix.ota.util.RsFirmwareInstall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPausedAsyncTask
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class OtaInstallTest {
    /**
     * The downloaded package's path for key k1; several tests check that it is deleted.
     */
    private val saved get() = File(app.filesDir, "k1.zip")
    private val power get() = shadowOf(app.getSystemService(PowerManager::class.java))
    private val stage get() = RsUiStage.getInstance().uiStage

    /**
     * By default, builds a fresh A/B package in the cache and publishes it as k1, version V2.
     */
    private fun publish(pkg: File = TestHost.abPackage(File(app.cacheDir, "p.zip"))) = ota.publish("k1", pkg, "V2")

    /**
     * Reports are indexed in order of arrival, so status(1) is the second report's status object.
     */
    private fun status(i: Int) = ota.reports[i].getJSONObject("status")

    @Test
    fun abInstallRebootsThenReportsTheNewVersion() {
        publish()
        TestHost.downloaded()
        // The install must reboot once and leave the stage at INSTALLEND, with UpdateEngine's
        // need-reboot status.
        RsOtaManager.getInstance().resumeInstall()
        waitFor("reboot") { power.timesRebooted == 1 }
        assertEquals(RsUiStage.RS_UI_STAGE_INSTALLEND, stage)
        assertEquals(UpdateEngine.UpdateStatusConstants.UPDATED_NEED_REBOOT, RsUserData.getInstance().installState)

        // The watch comes back on V2 and the app starts again.
        TestHost.otaDevice(version = "V2")
        // Restarting on V2 sends the second report, 1600 for k1. After it the stage is idle and
        // the package is deleted.
        OtaManager.init(app)
        waitFor("report") { ota.reports.size == 2 && !RsUserData.getInstance().needReport }
        assertEquals(1600, status(1).getInt("code"))
        assertEquals("k1", status(1).getString("key"))
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, stage)
        assertFalse(saved.exists())
    }

    @Test
    fun lowBatteryRefusesAndABadPayloadIsDropped() {
        // The payload is 5000 zero bytes, which the install must refuse.
        publish(TestHost.abPackage(File(app.cacheDir, "p.zip"), ByteArray(5000)))
        TestHost.downloaded()
        // At battery 20 the install is refused and the stage stays DOWNLOAD_END.
        TestHost.otaDevice(battery = 20)
        RsOtaManager.getInstance().resumeInstall()
        TestHost.idle()
        assertEquals(RsUiStage.RS_UI_STAGE_DOWNLOAD_END, stage)

        // With a normal battery the install goes ahead. The payload is refused and the package
        // deleted, with no reboot and an idle stage.
        TestHost.otaDevice()
        RsOtaManager.getInstance().resumeInstall()
        waitFor("payload refused") { !saved.exists() }
        TestHost.idle()
        assertEquals(0, power.timesRebooted)
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, stage)
    }

    @Test
    fun recoveryInstallRebootsIntoRecovery() {
        publish()
        TestHost.downloaded()
        // Installs directly through RsFirmwareInstall. It returns 0, the recovery command names
        // the package by its canonical path, and the reboot reason is recovery-update.
        assertEquals(0, RsFirmwareInstall.getInstance().updateFirmware(app))
        assertEquals("--update_package=" + saved.canonicalPath, ShadowRecoverySystem.command)
        assertEquals(listOf("recovery-update"), power.rebootReasons)
        assertEquals(RsUiStage.RS_UI_STAGE_INSTALL, stage)
    }

    /** Non-A/B, package check on: the listed file differs, so the install fails after a reset. */
    @Test
    fun recoveryInstallFailingAfterAResetEndsIdle() {
        // The script's expected sha1 "00" cannot match this file, so the package check fails.
        val apk = File(app.filesDir, "A.apk").apply { writeText("changed") }
        val pkg = File(app.cacheDir, "full.zip")
        ZipOutputStream(pkg.outputStream()).use {
            it.putNextEntry(ZipEntry("META-INF/com/google/android/updater-script"))
            it.write("apply_patch_check(\"${apk.path}\", \"00\", \"00\");\n".toByteArray())
        }
        publish(pkg)
        TestHost.downloaded()
        // Writes straight into the config's private map, switching to non-A/B and turning the sha1
        // check on for this test.
        ReflectionHelpers.getField<HashMap<String, String>>(RsConfiguration.getInstance(), "mMap")
            .putAll(mapOf("is_ab_mode" to "false", "verify_package_sha1" to "true"))
        // AsyncTask work is held until runAll(), so startInstall's background step finishes before
        // the reset, not during it.
        val background = PausedExecutorService()
        ShadowPausedAsyncTask.overrideExecutor(background)
        RsInstallManger.getInstance().startInstall(saved.path)
        background.runAll()
        // idle() after the reset runs the posted results, so the stage settles to IDLE.
        RsOtaManager.getInstance().resetStateToIDlE()
        TestHost.idle()
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, stage)
    }

    @Test
    fun installWindowNowInstalls() {
        val now = Calendar.getInstance()
        publish()
        // The arrays are months, weekdays, days and hours. With months and days empty, today's
        // weekday and the current hour put now inside the window, so the install runs at once.
        ota.setInstallWindow(intArrayOf(), intArrayOf(weekDay(now)), intArrayOf(), intArrayOf(now.get(Calendar.HOUR_OF_DAY)))
        TestHost.downloaded()
        waitFor("install and reboot") { power.timesRebooted == 1 }
    }

    @Test
    fun installWindowLaterSetsAnAlarm() {
        // Only tomorrow's weekday at 03:00 is allowed. The alarm must therefore be set for
        // tomorrow at 03:00:00.000, with the stage still DOWNLOAD_END.
        val next = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        publish()
        ota.setInstallWindow(intArrayOf(), intArrayOf(weekDay(next)), intArrayOf(), intArrayOf(3))
        TestHost.downloaded()
        val alarm = TestHost.alarms(RsTimeInstall.INSTALL_ALARM).single()
        next.set(Calendar.HOUR_OF_DAY, 3)
        next.set(Calendar.MINUTE, 0)
        next.set(Calendar.SECOND, 0)
        next.set(Calendar.MILLISECOND, 0)
        assertEquals(next.timeInMillis, alarm.triggerAtTime)
        assertEquals(RsUiStage.RS_UI_STAGE_DOWNLOAD_END, stage)
    }

    /**
     * Maps Calendar's Sunday=1…Saturday=7 to Monday=1…Sunday=7. For example, Monday (2) gives
     * (2+5)%7+1 = 1, and Sunday (1) gives 6%7+1 = 7.
     */
    private fun weekDay(c: Calendar) = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1

    /**
     * month is 1-based here and converted to Calendar's 0-based month. clear() zeroes minutes,
     * seconds and milliseconds.
     */
    private fun at(year: Int, month: Int, day: Int, hour: Int) =
        Calendar.getInstance().apply { clear(); set(year, month - 1, day, hour, 0) }.timeInMillis

    /** RsTimeInstall reads the host's clock here (instrumented), so the window's dates are fixed. */
    @Test
    @Config(instrumentedPackages = ["com.quatelix.ota.custmor.base"])
    fun installWindowAlarmIsSetForTheNextListedTime() {
        // At 02:00 on the 18th of month 12, with days 18 and 20 at 01:00, today's hour has passed,
        // so the alarm goes to the 20th at 01:00.
        SystemClock.setCurrentTimeMillis(at(2026, 12, 18, 2))
        publish()
        ota.setInstallWindow(intArrayOf(12), intArrayOf(), intArrayOf(18, 20), intArrayOf(1))
        TestHost.downloaded()
        assertEquals(at(2026, 12, 20, 1), TestHost.alarms(RsTimeInstall.INSTALL_ALARM).single().triggerAtTime)

        // At 02:00 on the 20th no listed time is left that year, so the next one is the 18th of
        // month 12 a year later.
        SystemClock.setCurrentTimeMillis(at(2026, 12, 20, 2))
        RsTimeInstall.getInstance().isInstallNow()
        assertEquals(at(2027, 12, 18, 1), TestHost.alarms(RsTimeInstall.INSTALL_ALARM).single().triggerAtTime)

        // A later month starts at its first listed day, whatever today's date is.
        val entity = RsOtaManager.getInstance().updateEntity
        entity.installMonth = intArrayOf(2)
        entity.installCalendarDay = intArrayOf(5, 25)
        SystemClock.setCurrentTimeMillis(at(2027, 1, 18, 2))
        RsTimeInstall.getInstance().isInstallNow()
        assertEquals(at(2027, 2, 5, 1), TestHost.alarms(RsTimeInstall.INSTALL_ALARM).single().triggerAtTime)

        // The only listed weekday is today (Monday) and its hour has passed: next Monday.
        entity.installMonth = null
        entity.installCalendarDay = null
        // With month and day cleared, the 18th at 02:00 is a Monday past its hour, so the alarm
        // moves seven days on, to the 25th at 01:00.
        entity.installWeekDay = intArrayOf(1)
        RsTimeInstall.getInstance().isInstallNow()
        assertEquals(at(2027, 1, 25, 1), TestHost.alarms(RsTimeInstall.INSTALL_ALARM).single().triggerAtTime)
    }

    @Test
    fun packageChecks() {
        val apk = File(app.filesDir, "A.apk").apply { writeText("apk") }
        // Lower-case hex of the file's SHA-1, two digits per byte (40 characters), used as the
        // script's expected hash.
        val sha1 = MessageDigest.getInstance("SHA-1").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        val pkg = File(app.cacheDir, "full.zip")
        ZipOutputStream(pkg.outputStream()).use {
            it.putNextEntry(ZipEntry("META-INF/com/google/android/updater-script"))
            it.write("apply_patch_check(\"${apk.path}\", \"$sha1\", \"00\");\n".toByteArray())
        }
        // The script names the file and its expected sha1. verifyPackageSha1 holds while the file
        // matches and fails once the file changes.
        assertTrue(RsFirmwareVerify.getInstance().verifyPackageSha1(pkg.path))
        apk.writeText("changed")
        assertFalse(RsFirmwareVerify.getInstance().verifyPackageSha1(pkg.path))
        // No otacerts.zip on this device; debug mode skips the check.
        assertEquals(13, RsFirmwareVerify.getInstance().verifyPackageLegal(pkg.path))
        // The debug property stays set for the rest of this test.
        ShadowSystemProperties.override("rs.mode.debug", "1")
        assertEquals(0, RsFirmwareVerify.getInstance().verifyPackageLegal(pkg.path))
    }

    @Test
    fun resetDropsThePackage() {
        publish()
        TestHost.downloaded()
        // The reset drops the file, both stored entities and the pop-up reminder count.
        RsOtaManager.getInstance().resetStateToIDlE()
        assertFalse(saved.exists())
        assertNull(RsFwUpdatePackageDB.getInstance().updateEntity)
        assertNull(RsOtaManager.getInstance().updateEntity)
        assertEquals(0, RsUserData.getInstance().countPopRemind)
    }
}
