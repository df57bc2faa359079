package com.quatelix.ota

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import com.prinodex.commonservice.data2.Posts
import com.prinodex.commonservice.modules.OtaManager
import com.quatelix.ota.Ota.app
import com.quatelix.ota.Ota.waitFor
import com.quatelix.ota.db.RsFwUpdatePackageDB
import com.quatelix.ota.main.RsCheckManager
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsUiStage
import com.quatelix.ota.main.RsUserData
import com.quatelix.ota.stub.OtaServer
import com.quatelix.ota.util.MD5FileUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OtaCheckTest {
    private lateinit var server: OtaServer
    private lateinit var pkg: File

    @Before
    fun setUp() {
        Posts.list.clear()
        server = Ota.server()
        pkg = Ota.abPackage(File(app.cacheDir, "server.zip"))
        server.publish("k1", pkg, "V2")
    }

    @After
    fun tearDown() = server.stop()

    private fun alarms(action: String) = shadowOf(app.getSystemService(AlarmManager::class.java))
        .scheduledAlarms.filter { shadowOf(it.operation).savedIntent.action == action }

    private val saved get() = File(app.filesDir, "k1.zip")
    private val otaNotificationId = 255

    @Test
    fun appStartReadsConfigAndArmsTheDailyCheck() {
        assertTrue(RsConfiguration.getInstance().isABMode)
        assertNotNull(RsFwUpdatePackageDB.getInstance())
        assertTrue(shadowOf(app as Application).hasReceiverForIntent(Intent("android.net.conn.CONNECTIVITY_CHANGE")))
        assertEquals(24 * 3600_000L, alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).single().interval)
    }

    @Test
    fun checkFindsThePackageNotifiesAndWaitsForWifi() {
        Ota.device(wifi = false)
        OtaManager.forceCheck(false)
        waitFor("check") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        val request = server.checks.single()
        assertEquals("V1", request.getString("swv"))
        assertEquals(com.globe.udid.Udid.getUdid(app), request.getString("devid"))
        val stored = RsFwUpdatePackageDB.getInstance().updateEntity
        assertEquals("V2", stored.version)
        assertEquals(MD5FileUtil.getFileMD5(pkg), stored.icv)
        assertTrue(Posts.list.any { it.first == otaNotificationId })
        // Downloads wait for Wi-Fi.
        assertFalse(saved.exists())
    }

    @Test
    fun failedChecksAndTheRetryWhenTheNetworkReturns() {
        Ota.device()
        server.stop()
        OtaManager.forceCheck(false)
        waitFor("failure") { RsUserData.getInstance().lastError == -1 }
        Ota.offline()
        OtaManager.forceCheck(false)
        waitFor("no network") { RsUserData.getInstance().lastError == 905 }
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, RsUiStage.getInstance().uiStage)

        server = Ota.server()
        server.publish("k1", pkg, "V2")
        Ota.device(wifi = false)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("retried check") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        assertEquals("V2", RsOtaManager.getInstance().updateEntity.version)
    }

    @Test
    fun downloadResumesFromThePartFileChecksMd5AndReports() {
        saved.writeBytes(pkg.readBytes().copyOf(3000))
        Ota.device()
        OtaManager.forceCheck(false)
        waitFor("download") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END }
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
        waitFor("report") { server.reports.isNotEmpty() }
        val status = server.reports.single().getJSONObject("status")
        assertEquals(1601, status.getInt("code"))
        assertEquals("k1", status.getString("key"))
        assertEquals(saved.path, RsOtaManager.getInstance().updateEntity.fileSavePath)
    }

    @Test
    fun downloadPausesOnMobileAndGoesOnOnWifi() {
        pkg = Ota.abPackage(File(app.cacheDir, "big.zip"), "CrAU".toByteArray() + ByteArray(100_000))
        server.publish("k1", pkg, "V2")
        server.throttle(2048)
        Ota.device()
        OtaManager.forceCheck(false)
        waitFor("download") { saved.length() > 0 }
        Ota.device(wifi = false)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("pause") { RsOtaManager.getInstance().updateEntity.state == RsFwUpdatePackage.DP_STATE_PAUSED }
        assertTrue(saved.length() < pkg.length())
        // The receiver takes one change per 3 s.
        Thread.sleep(3000)
        Ota.device()
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("download") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END }
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
    }

    @Test
    fun md5FailureThenTheRetryDownloadsAfresh() {
        saved.writeBytes(ByteArray(3000))
        Ota.device()
        OtaManager.forceCheck(false)
        waitFor("failure") { server.reports.size == 1 && RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        assertEquals(1606, RsUserData.getInstance().lastError)
        assertEquals(1604, server.reports.single().getJSONObject("status").getInt("code"))
        // The full-length bad file left behind is fetched again whole.
        OtaManager.forceCheck(false)
        waitFor("download") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END }
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
    }

    @Test
    fun periodicCheckTakesTheServerCycle() {
        Ota.device(version = "V2")
        server.setCycle(720)
        val alarm = alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).single()
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        waitFor("check") { server.checks.isNotEmpty() && RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        // Up to date: nothing to offer.
        assertFalse(RsOtaManager.getInstance().updateEntity.isDataValid)
        assertTrue(Posts.list.none { it.first == otaNotificationId })
        // The server's 30 days (720 hours) replace the client's day.
        assertEquals(720 * 3600_000L, alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).single().interval)
    }

    @Test
    fun installReportWaitsForTheNetwork() {
        Ota.device(wifi = false)
        OtaManager.forceCheck(false)
        waitFor("check") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        RsInstallManger.getInstance().setInstallMsg()
        Ota.offline()
        RsInstallManger.getInstance().startInstallReport(0)
        assertTrue(server.reports.isEmpty())

        Ota.device(wifi = false)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("retry") { RsUserData.getInstance().reportTaskKey == null }
        assertFalse(RsUserData.getInstance().needReport)
        assertEquals("c1", server.reports.single().getJSONObject("status").getString("correlator"))
        assertNull(RsUserData.getInstance().reportCorrelator)
    }
}
