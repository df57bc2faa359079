/*
 * Exercises the OTA client's check, download and report paths against TestHost's OTA server and
 * device settings. setUp publishes a package under key k1 as version V2. Most tests then set the
 * network and battery with otaDevice or offline and start a check through OtaManager.forceCheck,
 * the check alarm or a connectivity broadcast. They poll the client's singletons (RsUiStage,
 * RsUserData, RsOtaManager, RsFwUpdatePackageDB) and the server's recorded checks and reports.
 * Downloads land in filesDir/k1.zip, so a file written there beforehand is what the client resumes
 * from or replaces. A few tests cover helpers alone: config values, the network receiver, the app
 * id, URL rewriting and time conversion.
 */
package com.quatelix.ota

import android.app.AlarmManager
import android.content.Intent
import com.prinodex.commonservice.Posts
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.alarms
import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.ota
import com.prinodex.commonservice.TestHost.waitFor
import com.prinodex.commonservice.modules.OtaManager
import com.quatelix.ota.db.RsFwUpdatePackageDB
import com.quatelix.ota.https.RsNetStateHelpers
import com.quatelix.ota.main.RsCheckManager
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsUiStage
import com.quatelix.ota.main.RsUserData
import com.quatelix.ota.util.AppUtils
import com.quatelix.ota.util.CommonUtil
import com.quatelix.ota.util.MD5FileUtil
import com.quatelix.ota.util.OtaSessionJsonParse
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
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class OtaCheckTest {
    /**
     * Set in setUp to the published package. The pause test replaces it with a larger one, so MD5
     * comparisons follow the package actually served.
     */
    private lateinit var pkg: File

    @Before
    fun setUp() {
        // Runs before every test, so each one starts with k1 as V2 on the server.
        pkg = TestHost.abPackage(File(app.cacheDir, "server.zip"))
        ota.publish("k1", pkg, "V2")
    }

    /** A check on mobile data only, answered. */
    private fun checkOnMobile() {
        TestHost.otaDevice(wifi = false)
        OtaManager.forceCheck(false)
        // On mobile only, the check completes (CHECK_END) but nothing downloads.
        waitFor("check") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
    }

    /**
     * The client writes the package for key k1 here, and tests pre-fill it to act as a partial
     * download.
     */
    private val saved get() = File(app.filesDir, "k1.zip")
    /**
     * The id the OTA notice is posted under, matched against the first member of each Posts entry.
     */
    private val otaNotificationId = 255

    @Test
    fun appStartReadsConfigAndArmsTheDailyCheck() {
        // Checks state set up by app start alone: A/B mode from the config, the package database,
        // the connectivity receiver, and the check alarm repeating every 24 × 3,600,000 =
        // 86,400,000 ms.
        assertTrue(RsConfiguration.getInstance().isABMode)
        assertNotNull(RsFwUpdatePackageDB.getInstance())
        assertTrue(shadowOf(app).hasReceiverForIntent(Intent("android.net.conn.CONNECTIVITY_CHANGE")))
        assertEquals(24 * 3600_000L, alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).single().interval)
        assertEquals("https://fota-test.vendor.example/ota/report", RsConfiguration.getInstance().testHttpsReportUrl)
    }

    @Test
    fun netStateHelperListensWithTheSdkContext() {
        RsNetStateHelpers.getInstance().listen()
        // Counts receivers whose class name ends in InnerBroadcastReceiver; listen must add
        // exactly one and unListen must remove it.
        val inner = { shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.endsWith("InnerBroadcastReceiver") } }
        assertEquals(1, inner())
        RsNetStateHelpers.getInstance().unListen()
        assertEquals(0, inner())
    }

    @Test
    fun appIdWithoutManifestMetaDataIsUnknown() {
        // With the app's manifest meta-data cleared, the carrier app id lookup falls back to
        // AppUtils.UNKNOWN.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData = null
        assertEquals(AppUtils.UNKNOWN, AppUtils.getCarrierAppid(app))
    }

    @Test
    fun downloadMode2KeepsTheRewrittenUrl() {
        // With pdl 2, the parsed download URL is expected with its host changed from cdn to decdn.
        val fw = OtaSessionJsonParse.parseSyncResponse(app, """{"code":"1500","pdl":"2","fw":{"key":"k1","objecturi":"http://cdn.example/k1.zip"}}""")
        assertEquals("http://decdn.example/k1.zip", fw.getPDownloadURL())
    }

    @Test
    fun utcTimeIsShownInLocalTime() {
        val zone = TimeZone.getDefault()
        // The default zone is JVM-wide, so finally puts it back for the tests that follow. Here
        // 12:30 UTC reads as 20:30 at GMT+8.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"))
        try {
            assertEquals("2024-01-01 20:30", CommonUtil.utc2Local("20240101T123000Z"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun checkFindsThePackageNotifiesAndWaitsForWifi() {
        checkOnMobile()
        // single() means exactly one check request went out; it carries the device version V1 and
        // the Udid as devid.
        val request = ota.checks.single()
        assertEquals("V1", request.getString("swv"))
        assertEquals(com.globe.udid.Udid.getUdid(app), request.getString("devid"))
        // The stored entity carries the offered version, with the package's MD5 as icv.
        val stored = RsFwUpdatePackageDB.getInstance().updateEntity
        assertEquals("V2", stored.version)
        assertEquals(MD5FileUtil.getFileMD5(pkg), stored.icv)
        assertTrue(Posts.list.any { it.first == otaNotificationId })
        // Downloads wait for Wi-Fi.
        assertFalse(saved.exists())
    }

    @Test
    fun failedChecksAndTheRetryWhenTheNetworkReturns() {
        TestHost.otaDevice()
        // With the server stopped, the check fails with -1. Offline, it fails with 905 and the UI
        // returns to idle.
        ota.stop()
        OtaManager.forceCheck(false)
        waitFor("failure") { RsUserData.getInstance().lastError == -1 }
        TestHost.offline()
        OtaManager.forceCheck(false)
        waitFor("no network") { RsUserData.getInstance().lastError == 905 }
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, RsUiStage.getInstance().uiStage)

        // Republishes k1 and brings back a mobile connection. The connectivity broadcast alone
        // must then make the client retry the failed check.
        TestHost.standIns()
        ota.publish("k1", pkg, "V2")
        TestHost.otaDevice(wifi = false)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("retried check") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        assertEquals("V2", RsOtaManager.getInstance().updateEntity.version)
    }

    @Test
    fun noNetworkFailsTheCheckWithoutAsking() {
        TestHost.otaDevice()
        TestHost.offline()
        OtaManager.forceCheck(false)
        // No request reaches the server, so there is no change to wait on; settle() lets the
        // queued work run before the assertions.
        TestHost.settle()
        assertTrue(ota.checks.isEmpty())
        assertEquals(905, RsUserData.getInstance().lastError)
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, RsUiStage.getInstance().uiStage)
    }

    @Test
    fun answerCutOffMidwayFailsTheCheck() {
        TestHost.otaDevice()
        // The next answer is cut short; the client treats it as a failed check (-1) and goes idle.
        ota.cutNextAnswer()
        OtaManager.forceCheck(false)
        waitFor("failure") { RsUserData.getInstance().lastError == -1 }
        assertEquals(RsUiStage.RS_UI_STAGE_IDLE, RsUiStage.getInstance().uiStage)
    }

    @Test
    fun downloadResumesFromThePartFileChecksMd5AndReports() {
        // The first 3000 bytes of the package act as a partial download. The finished file must
        // match the package's MD5, and the report must carry 1601 with key k1.
        saved.writeBytes(pkg.readBytes().copyOf(3000))
        TestHost.otaDevice()
        OtaManager.forceCheck(false)
        waitFor("download") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END }
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
        waitFor("report") { ota.reports.isNotEmpty() }
        val status = ota.reports.single().getJSONObject("status")
        assertEquals(1601, status.getInt("code"))
        assertEquals("k1", status.getString("key"))
        assertEquals(saved.path, RsOtaManager.getInstance().updateEntity.fileSavePath)
    }

    @Test
    fun aServerIgnoringTheRangeReplacesThePartFile() {
        saved.writeBytes(pkg.readBytes().copyOf(3000))
        // The server sends the whole package despite the range. The result must still equal the
        // package, so the client must not append it after the 3000 bytes already there.
        ota.ignoreRanges()
        TestHost.otaDevice()
        OtaManager.forceCheck(false)
        waitFor("report") { ota.reports.isNotEmpty() }
        assertEquals(1601, ota.reports.single().getJSONObject("status").getInt("code"))
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
    }

    @Test
    fun downloadPausesOnMobileAndGoesOnOnWifi() {
        // A 100,004-byte payload, throttled so the switch to mobile lands mid-download. The client
        // pauses with a partial file, then finishes it on Wi-Fi.
        pkg = TestHost.abPackage(File(app.cacheDir, "big.zip"), "CrAU".toByteArray() + ByteArray(100_000))
        ota.publish("k1", pkg, "V2")
        ota.throttle(2048)
        TestHost.otaDevice()
        OtaManager.forceCheck(false)
        waitFor("download") { saved.length() > 0 }
        TestHost.otaDevice(wifi = false)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("pause") { RsOtaManager.getInstance().updateEntity.state == RsFwUpdatePackage.DP_STATE_PAUSED }
        assertTrue(saved.length() < pkg.length())
        // The receiver takes one change per 3 s.
        Thread.sleep(3000)
        TestHost.otaDevice()
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        waitFor("download") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END }
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
    }

    @Test
    fun md5FailureThenTheRetryDownloadsAfresh() {
        // 3000 zero bytes replace a partial download. The check fails the MD5 (lastError 1606),
        // reports 1604 and returns to CHECK_END.
        saved.writeBytes(ByteArray(3000))
        TestHost.otaDevice()
        OtaManager.forceCheck(false)
        waitFor("failure") { ota.reports.size == 1 && RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        assertEquals(1606, RsUserData.getInstance().lastError)
        assertEquals(1604, ota.reports.single().getJSONObject("status").getInt("code"))
        // The full-length bad file left behind is fetched again whole.
        OtaManager.forceCheck(false)
        waitFor("download") { RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_DOWNLOAD_END }
        assertEquals(MD5FileUtil.getFileMD5(pkg), MD5FileUtil.getFileMD5(saved))
    }

    @Test
    fun periodicCheckTakesTheServerCycle() {
        TestHost.otaDevice(version = "V2")
        ota.setCycle(720)
        // The device is already on V2. Firing the existing alarm runs a check whose answer carries
        // a 720-hour cycle, and the alarm is rearmed at 720 × 3,600,000 = 2,592,000,000 ms.
        val alarm = alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).single()
        shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(alarm)
        waitFor("check") { ota.checks.isNotEmpty() && RsUiStage.getInstance().uiStage == RsUiStage.RS_UI_STAGE_CHECK_END }
        // Up to date: nothing to offer.
        assertFalse(RsOtaManager.getInstance().updateEntity.isDataValid)
        assertTrue(Posts.list.none { it.first == otaNotificationId })
        // The server's 30 days (720 hours) replace the client's day.
        assertEquals(720 * 3600_000L, alarms(RsCheckManager.FW_CHECK_ALARM_ACTION).single().interval)
    }

    @Test
    fun installReportWaitsForTheNetwork() {
        // A check first leaves an entity to report on. setInstallMsg prepares the install report,
        // and while offline nothing is sent.
        checkOnMobile()
        RsInstallManger.getInstance().setInstallMsg()
        TestHost.offline()
        RsInstallManger.getInstance().startInstallReport(0)
        assertTrue(ota.reports.isEmpty())

        TestHost.otaDevice(wifi = false)
        app.sendBroadcast(Intent("android.net.conn.CONNECTIVITY_CHANGE"))
        // Back online, the connectivity broadcast retries the report. Once it is done,
        // reportTaskKey, needReport and the stored correlator are cleared, and the server has
        // correlator c1 with code 1600.
        waitFor("retry") { RsUserData.getInstance().reportTaskKey == null }
        assertFalse(RsUserData.getInstance().needReport)
        assertEquals("c1", ota.reports.single().getJSONObject("status").getString("correlator"))
        assertEquals(1600, ota.reports.single().getJSONObject("status").getInt("code"))
        assertNull(RsUserData.getInstance().reportCorrelator)
    }
}
