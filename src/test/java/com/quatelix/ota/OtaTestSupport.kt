package com.quatelix.ota

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.provider.Settings
import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.modules.OtaManager
import com.quatelix.ota.custmor.base.RsInstallAlarmReceiver
import com.quatelix.ota.custmor.base.RsResourceManager
import com.quatelix.ota.custmor.base.RsTimeInstall
import com.quatelix.ota.db.RsFwUpdatePackageDB
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaAgent
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsOtaReceiver
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.stub.OtaServer
import com.quatelix.ota.util.RsDownloadUtil
import com.quatelix.ota.util.RsWakeLock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The tests' application (robolectric.properties): BaseApplication as the manifest starts it, after
 * clearing what an earlier test in this JVM left in the OTA SDK's static singletons (a real
 * process starts without them; a check left in flight would otherwise block every later one).
 */
class OtaTestApp : BaseApplication() {
    override fun onCreate() {
        listOf(
            RsOtaManager::class.java to "INSTANCE", RsOtaManager::class.java to "mContext",
            RsOtaManager::class.java to "mEntity", RsOtaAgent::class.java to "INSTANCE",
            RsOtaAgent::class.java to "mContext", RsInstallManger::class.java to "INSTANCE",
            RsConfiguration::class.java to "INSTANCE", RsFwUpdatePackageDB::class.java to "INSTANCE",
            RsResourceManager::class.java to "INSTANCE", RsDownloadUtil::class.java to "instance",
            RsTimeInstall::class.java to "INSTANCE", RsTimeInstall::class.java to "mInstallAlarmReceiver",
            RsTimeInstall::class.java to "am", RsWakeLock::class.java to "mPartialWakelock"
        ).forEach { (c, f) -> ReflectionHelpers.setStaticField(c, f, null) }
        ReflectionHelpers.setStaticField(RsResourceManager::class.java, "mContext", this)
        ReflectionHelpers.setStaticField(RsWakeLock::class.java, "referenceCount", 0)
        ReflectionHelpers.setStaticField(RsInstallAlarmReceiver::class.java, "oldTime", 0L)
        ReflectionHelpers.setStaticField(RsOtaReceiver::class.java, "isFirstNetChange", true)
        ReflectionHelpers.setStaticField(RsOtaReceiver::class.java, "lastNetWorkIsWifi", true)
        super.onCreate()
    }
}

object Ota {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** The OTA server stand-in, named by the properties that override config.xml's addresses. */
    fun server(): OtaServer = OtaServer().also {
        ShadowSystemProperties.override("ro.fota.pullurl", it.checkUrl())
        ShadowSystemProperties.override("ro.fota.posturl", it.reportUrl())
    }

    /** A watch on Wi-Fi (or on mobile data only) with the given firmware version and battery. */
    fun device(version: String = "V1", wifi: Boolean = true, battery: Int = 32) {
        // The app's other servers stay on this machine too (nothing listens there).
        for (key in listOf("server_url_sk", "server_url_media", "server_url_xp"))
            Settings.Global.putString(app.contentResolver, key, "http://127.0.0.1:9/")
        Settings.Global.putString(app.contentResolver, "server_url_ws", "ws://127.0.0.1:9/")
        ShadowSystemProperties.override("ro.build.display.id", version)
        network(ConnectivityManager.TYPE_MOBILE, true)
        network(ConnectivityManager.TYPE_WIFI, wifi)
        // 32 %: enough for an install (30) and below the app's own charging check (35).
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", battery))
        // The launcher is on top, as on the watch, with memory and storage to spare.
        val am = shadowOf(app.getSystemService(ActivityManager::class.java))
        am.setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("launcher", "Home") }))
        am.setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 512L shl 20 })
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        idle()
    }

    fun offline() {
        network(ConnectivityManager.TYPE_MOBILE, false)
        network(ConnectivityManager.TYPE_WIFI, false)
    }

    private fun network(type: Int, up: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setNetworkInfo(type, ShadowNetworkInfo.newInstance(
            if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up))

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A check on Wi-Fi that found the published package and downloaded it (report 1601 answered). */
    fun downloaded() {
        device()
        OtaManager.forceCheck(false)
        waitFor("download") {
            RsOtaManager.getInstance().updateEntity?.state == RsFwUpdatePackage.DP_STATE_SUCCEED && !reporting()
        }
    }

    private fun reporting(): Boolean = ReflectionHelpers.getField(
        ReflectionHelpers.getField<Any>(RsOtaAgent.getInstance(), "mReportManager"), "mbReporting")

    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
        idle()
    }

    /** An A/B package: STORED payload.bin and payload_properties.txt naming its size and hash. */
    fun abPackage(file: File, payload: ByteArray = "CrAU".toByteArray() + ByteArray(10_000) { it.toByte() }): File {
        val hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(payload))
        ZipOutputStream(file.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("payload_properties.txt"))
            zip.write("FILE_HASH=$hash\nFILE_SIZE=${payload.size}\n".toByteArray())
            zip.putNextEntry(ZipEntry("payload.bin").apply {
                method = ZipEntry.STORED
                size = payload.size.toLong()
                crc = CRC32().apply { update(payload) }.value
            })
            zip.write(payload)
        }
        return file
    }
}
