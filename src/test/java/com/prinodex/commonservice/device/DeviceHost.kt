package com.prinodex.commonservice.device

import android.app.Application
import android.app.Notification
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.database.sqlite.SQLiteDatabase
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.XPAlarmManager
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.stub.WatchBackend
import com.quatelix.ota.main.RsCheckManager
import com.quatelix.ota.main.RsOtaAgent
import com.quatelix.ota.stub.OtaServer

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties

/**
 * What the device-event tests share: the app Robolectric created, its broadcasts, the stand-ins,
 * and the reach into singletons that outlive one test's app in the same JVM.
 */
object DeviceHost {
    val backend: WatchBackend by lazy { WatchBackend().start() }
    val ota: OtaServer by lazy { OtaServer() }
    val app: Application get() = RuntimeEnvironment.getApplication()
    val info get() = WatchStateChangeImpl.watchBaseInfo

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun send(intent: Intent) {
        app.sendBroadcast(intent)
        idle()
    }

    fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.nanoTime() + 20_000_000_000L
        while (!cond()) {
            check(System.nanoTime() < end) { "timed out waiting for $what" }
            idle()
            Thread.sleep(10)
        }
    }

    fun global(key: String): Int = Settings.Global.getInt(app.contentResolver, key, -1)

    fun global(key: String, value: Int) = Settings.Global.putInt(app.contentResolver, key, value)

    /** CONNECTIVITY_ACTION with the given network type connected, or with none. */
    fun network(type: Int?) {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        })
        send(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** The host's clock starts at 1970; this sets it to now, as the network time would. */
    fun clockNow() = SystemClock.setCurrentTimeMillis(System.currentTimeMillis())

    /** Points the app and the OTA SDK at the stand-ins. */
    fun standIns() {
        backend.pointApp(app)
        ShadowSystemProperties.override("ro.fota.pullurl", ota.checkUrl())
        ShadowSystemProperties.override("ro.fota.posturl", ota.reportUrl())
    }

    /** An unbound watch not inited yet: init starts again from the ticket exchange. */
    fun unboundWatch() {
        standIns()
        backend.setBinding(false, null, null)
        WatchStateChangeImpl.mTicket = null
        info.inited = false
        info.activated = false
        info.userId = ""
    }

    fun initStartedSince(calls: Int) =
        backend.calls.drop(calls).any { it.path == "/api/v2/userctx/user/child/device/wristwatch/exchange" }

    private val checkManager
        get() = RsOtaAgent::class.java.getDeclaredMethod("getCheckManager").apply { isAccessible = true }
            .invoke(RsOtaAgent.getInstance())
    private val checking = RsCheckManager::class.java.getDeclaredField("mbChecking").apply { isAccessible = true }

    /** Runs block and waits for the OTA check it must start to be answered by the OTA stand-in. */
    fun otaCheck(block: () -> Unit) {
        standIns()
        // A check whose answer was lost with an earlier test's main looper still counts as running.
        checking.setBoolean(checkManager, false)
        val before = ota.checks.size
        block()
        waitFor("OTA check") { ota.checks.size > before && !checking.getBoolean(checkManager) }
    }

    private fun static(owner: Class<*>, name: String): Any =
        owner.getDeclaredField(name).apply { isAccessible = true }.get(null)

    /** The notification the app's NotificationManager (made with the first test's app) has up. */
    fun notification(id: Int): Notification? {
        val compat = static(NotificationManager::class.java, "notificationManager")
        val nm = compat.javaClass.getDeclaredField("mNotificationManager").apply { isAccessible = true }
            .get(compat) as android.app.NotificationManager
        return shadowOf(nm).getNotification(id)
    }

    val db: SQLiteDatabase
        get() = DatabaseManager::class.java.getDeclaredMethod("getDb").apply { isAccessible = true }
            .invoke(DatabaseManager) as SQLiteDatabase

    /** XPAlarmManager joins its receiver to the app of the test that first used it; this one's too. */
    fun alarmReceiverJoined() {
        val receiver = static(XPAlarmManager::class.java, "receiver") as BroadcastReceiver
        if (shadowOf(app).registeredReceivers.none { it.broadcastReceiver === receiver }) {
            app.registerReceiver(receiver, IntentFilter("com.prinodex.commonservice.action.RESET_STEP"))
        }
    }
}
