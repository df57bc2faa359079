package com.prinodex.commonservice

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.telephony.CellInfo
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.http.sk.GetWristwatchContactPersonRepo
import com.prinodex.commonservice.model.http.sk.Person
import com.prinodex.commonservice.modules.OtaManager
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.XPAlarmManager
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.stub.WatchBackend
import com.quatelix.ota.custmor.base.RsInstallAlarmReceiver
import com.quatelix.ota.custmor.base.RsResourceManager
import com.quatelix.ota.custmor.base.RsTimeInstall
import com.quatelix.ota.db.RsFwUpdatePackageDB
import com.quatelix.ota.main.RsConfiguration
import com.quatelix.ota.main.RsFwUpdatePackage
import com.quatelix.ota.main.RsInstallManger
import com.quatelix.ota.main.RsOtaAgent
import com.quatelix.ota.main.RsOtaManager
import com.quatelix.ota.main.RsOtaReceiver
import com.quatelix.ota.stub.OtaServer
import com.quatelix.ota.util.RsDownloadUtil
import com.quatelix.ota.util.RsWakeLock

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

/**
 * The tests' application (robolectric.properties): BaseApplication as the manifest starts it, in
 * a JVM that has run other tests before. A real process starts without what they left in static
 * state, so that is put back first, and every server address points at this test's stand-ins.
 */
class TestApp : BaseApplication() {
    override fun onCreate() {
        TestHost.clearOtaSdk(this)
        // Closed before the old stand-ins go down, so that it does not reconnect.
        SKRetrofitFactory.closeWebsocket()
        TestHost.standIns(this)
        shadowOf(getSystemService(TelephonyManager::class.java)).setImei(TestHost.IMEI)
        super.onCreate()
        TestHost.freshProcess(this)
    }
}

/** Every notification posted, in order (the system keeps only the latest per id). */
@Implements(android.app.NotificationManager::class)
class Posts : ShadowNotificationManager() {
    @Implementation
    public override fun notify(tag: String?, id: Int, notification: Notification) {
        list.add(id to notification)
        super.notify(tag, id, notification)
    }

    companion object {
        val list = CopyOnWriteArrayList<Pair<Int, Notification>>()
    }
}

/** What the tests share: the stand-ins, device events, waits and the reach into app singletons. */
object TestHost {
    /** This test's back end (all its addresses), started with the test's app. */
    lateinit var backend: WatchBackend
        private set
    /** This test's OTA server, named by ro.fota.pullurl/posturl; nothing is published on it. */
    lateinit var ota: OtaServer
        private set
    val app: Application get() = RuntimeEnvironment.getApplication()
    val info get() = WatchStateChangeImpl.watchBaseInfo
    const val IMEI = "860000000000017"

    /**
     * New stand-ins in place of the old ones (which go down), the app's addresses pointed at them:
     * whatever an earlier test left running reaches only closed ports on this machine.
     */
    fun standIns(app: Application = this.app) {
        if (::backend.isInitialized) {
            backend.shutdown()
            ota.stop()
        }
        backend = WatchBackend().start()
        backend.pointApp(app)
        ota = OtaServer()
        ShadowSystemProperties.override("ro.fota.pullurl", ota.checkUrl())
        ShadowSystemProperties.override("ro.fota.posturl", ota.reportUrl())
    }

    /** The OTA SDK's static singletons an earlier test's app made (a check left in flight blocks the next). */
    internal fun clearOtaSdk(app: Application) {
        listOf(
            RsOtaManager::class.java to "INSTANCE", RsOtaManager::class.java to "mContext",
            RsOtaManager::class.java to "mEntity", RsOtaAgent::class.java to "INSTANCE",
            RsOtaAgent::class.java to "mContext", RsInstallManger::class.java to "INSTANCE",
            RsConfiguration::class.java to "INSTANCE", RsFwUpdatePackageDB::class.java to "INSTANCE",
            RsResourceManager::class.java to "INSTANCE", RsDownloadUtil::class.java to "instance",
            RsTimeInstall::class.java to "INSTANCE", RsTimeInstall::class.java to "mInstallAlarmReceiver",
            RsTimeInstall::class.java to "am", RsWakeLock::class.java to "mPartialWakelock"
        ).forEach { (c, f) -> ReflectionHelpers.setStaticField(c, f, null) }
        ReflectionHelpers.setStaticField(RsResourceManager::class.java, "mContext", app)
        ReflectionHelpers.setStaticField(RsWakeLock::class.java, "referenceCount", 0)
        ReflectionHelpers.setStaticField(RsInstallAlarmReceiver::class.java, "oldTime", 0L)
        ReflectionHelpers.setStaticField(RsOtaReceiver::class.java, "isFirstNetChange", true)
        ReflectionHelpers.setStaticField(RsOtaReceiver::class.java, "lastNetWorkIsWifi", true)
    }

    /**
     * The app's process-wide state as a new process has it: not booted, no network, never inited,
     * no ticket, token or XP key, no posts; XPAlarmManager's receiver, registered with the app that
     * first used it, is registered with this one too.
     */
    internal fun freshProcess(app: Application) {
        val fresh = WatchStateChangeImpl.WatchBaseInfo()
        fresh.javaClass.declaredFields.forEach { it.isAccessible = true; it.set(info, it.get(fresh)) }
        WatchStateChangeImpl.mTicket = null
        BaseApplication.token = ""
        BaseApplication.serverInfo = BaseApplication.ServerInfo()
        Posts.list.clear()
        val receiver = XPAlarmManager::class.java.getDeclaredField("receiver").apply { isAccessible = true }.get(null) as BroadcastReceiver
        if (shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver }) {
            app.registerReceiver(receiver, IntentFilter().apply {
                listOf("RESET_STEP", "POSITION_TIMER", "LIVE_TRACKING").forEach { addAction("com.prinodex.commonservice.action.$it") }
            })
        }
    }

    /** DatabaseManager's database (opened with the first test's app, kept for the JVM). */
    val db: SQLiteDatabase
        get() = DatabaseManager::class.java.getDeclaredMethod("getDb").apply { isAccessible = true }
            .invoke(DatabaseManager) as SQLiteDatabase

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until done() holds. */
    fun waitFor(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return idle()
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** For what must not happen: the app gets this long to do it anyway. */
    fun settle(ms: Long = 1_000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
    }

    fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    fun global(key: String): Int = Settings.Global.getInt(app.contentResolver, key, -1)

    fun global(key: String, value: Int) = Settings.Global.putInt(app.contentResolver, key, value)

    /** The network the connectivity service reports (null: none), broadcast as the system does. */
    fun network(type: Int?) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        send(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The host's clock starts at 1970; this sets it to now, as the network time would. */
    fun clockNow() = SystemClock.setCurrentTimeMillis(System.currentTimeMillis())

    /** The clock set, as the system broadcasts it. */
    fun timeSet() {
        clockNow()
        send(Intent(Intent.ACTION_TIME_CHANGED))
    }

    /** The activity the system reports on top. */
    fun top(pkg: String, cls: String) = shadowOf(app.getSystemService(ActivityManager::class.java))
        .setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, cls) }))

    fun alarms(action: String): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { it.operation != null && shadowOf(it.operation).savedIntent.action == action }

    fun initStartedSince(calls: Int) =
        backend.calls.drop(calls).any { it.path == "/api/v2/userctx/user/child/device/wristwatch/exchange" }

    // ------------------------------- notifications ------------------------------- //

    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).getNotification(id)

    /** The notification's custom layout as it is shown. */
    fun view(n: Notification): View = n.contentView.apply(app, FrameLayout(app))

    fun texts(n: Notification, vararg ids: Int): List<String> = view(n).let { v -> ids.map { v.findViewById<TextView>(it).text.toString() } }

    /** A tap on the notification's custom layout. */
    fun tap(n: Notification) {
        view(n).findViewById<View>(R.id.notification).performClick()
        idle()
    }

    fun str(id: Int): String = app.getString(id)

    /** The watch on the mobile network, a home screen on top, these contacts stored (as contacts()). */
    fun online(vararg contacts: Pair<Int, String>) {
        info.networkType = NetworkType.NETWORK_MOBILE
        top("com.example.home", "com.example.home.Main")
        contacts(*contacts)
    }

    /** The contact list as a fetch leaves it: user<n> named name, nothing unread. */
    fun contacts(vararg names: Pair<Int, String>) {
        DatabaseManager.updateContact(GetWristwatchContactPersonRepo(ArrayList(names.map { (n, name) -> person(n, name) })))
    }

    fun person(n: Int, name: String) = Person(n, "user$n", 1, "5550$n", "+45", "", name, 1)

    fun unread(n: Int): String? = DatabaseManager.queryContact().find { it.userId == "user$n" }?.unRead

    // ------------------------------- position ------------------------------- //

    /** The cells the modem reports (null: it gives no list); GPS is off until a test turns it on. */
    fun cells(cells: List<CellInfo>?) {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setAllCellInfo(cells)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    }

    fun lte(ci: Int, tac: Int, dbm: Int, registered: Boolean, operator: String = "OpA"): CellInfo =
        CellInfoLteBuilder.newBuilder().setRegistered(registered)
            .setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(tac).setMcc("262").setMnc("01")
                    .setLongOperatorName(operator).build()
            )
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build())
            .build()

    // ------------------------------- OTA ------------------------------- //

    /** Runs block and waits for the OTA check it must start to be answered by the OTA stand-in. */
    fun otaCheck(block: () -> Unit) {
        val before = ota.checks.size
        block()
        val checking = ReflectionHelpers.getField<Any>(RsOtaAgent.getInstance(), "mCheckManager")
        waitFor("OTA check") { ota.checks.size > before && !ReflectionHelpers.getField<Boolean>(checking, "mbChecking") }
    }

    /**
     * A watch on Wi-Fi (or on mobile data only) with the given firmware version and battery, the
     * launcher on top, memory and storage to spare.
     */
    fun otaDevice(version: String = "V1", wifi: Boolean = true, battery: Int = 32) {
        ShadowSystemProperties.override("ro.build.display.id", version)
        otaNetwork(ConnectivityManager.TYPE_MOBILE, true)
        otaNetwork(ConnectivityManager.TYPE_WIFI, wifi)
        // 32 %: enough for an install (30) and below the app's own charging check (35).
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", battery))
        top("launcher", "Home")
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 512L shl 20 })
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1 shl 19, 1 shl 19)
        idle()
    }

    fun offline() {
        otaNetwork(ConnectivityManager.TYPE_MOBILE, false)
        otaNetwork(ConnectivityManager.TYPE_WIFI, false)
    }

    private fun otaNetwork(type: Int, up: Boolean) = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        .setNetworkInfo(type, ShadowNetworkInfo.newInstance(
            if (up) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, up))

    /** A check on Wi-Fi that found the published package and downloaded it (report 1601 answered). */
    fun downloaded() {
        otaDevice()
        OtaManager.forceCheck(false)
        val reports = ReflectionHelpers.getField<Any>(RsOtaAgent.getInstance(), "mReportManager")
        waitFor("download") {
            RsOtaManager.getInstance().updateEntity?.state == RsFwUpdatePackage.DP_STATE_SUCCEED &&
                !ReflectionHelpers.getField<Boolean>(reports, "mbReporting")
        }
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
