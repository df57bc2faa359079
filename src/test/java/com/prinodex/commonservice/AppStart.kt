/*
 * Boots the app under Robolectric the way a device host would, then prints what the app reached
 * without asserting anything. It starts WatchBackend and OtaServer and points the app and the two
 * FOTA system properties at them. It seeds a parent binding and one contact on the backend, sets
 * the clock, and delivers boot-completed followed by a Wi-Fi connectivity broadcast. It then pumps
 * the main looper until the websocket exists, a contact is stored and the OTA server has been
 * checked, or until 20 s have passed. Both servers are shut down at the end so that their ports
 * are closed.
 */
package com.prinodex.commonservice

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings

import com.prinodex.commonservice.model.http.sk.Person
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.stub.WatchBackend
import com.quatelix.ota.stub.OtaServer

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The README's start: Robolectric creates BaseApplication from the manifest; this does only the
 * host's part (stand-ins up, the clock set, boot completed and Wi-Fi delivered) and prints what the
 * app did. Run: mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = BaseApplication::class)
class AppStart {
    @Test
    fun start() {
        // Robolectric creates and starts the application from @Config before the test body runs,
        // so BaseApplication.onCreate has already run here.
        val app = RuntimeEnvironment.getApplication()
        println("app: ${app.javaClass.name} started, hardware code ${com.prinodex.commonservice.model.Config.HC}")
        val backend = WatchBackend().start()
        // The backend must be started before pointApp so that the addresses handed to the app are
        // already live.
        backend.pointApp(app)
        val ota = OtaServer()
        // These two properties name the OTA server to the app, and they are set before any network
        // event can start a check.
        ShadowSystemProperties.override("ro.fota.pullurl", ota.checkUrl())
        ShadowSystemProperties.override("ro.fota.posturl", ota.reportUrl())
        // The binding and contact list are served by the backend to the app's later requests, so
        // they must be in place before boot and network arrive.
        backend.setBinding(true, "user-42", "token-42")
        backend.setContacts(listOf(Person(1, "mom-1", 1, "5550100", "1", "", "Mom", 1)))

        // The host clock otherwise starts at 1970, so it is set to the real time before any event
        // that depends on it.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The active network is set before the connectivity broadcast so that the state is in
        // place when the broadcast is delivered.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        )
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // This is a 20 s deadline: the loop stops as soon as all three conditions hold, and on
        // timeout it falls through and prints whatever was reached.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end && (SKRetrofitFactory.ws == null || DatabaseManager.queryContact().isEmpty() || ota.checks.isEmpty())) {
            // idle() runs the queued main-looper work, and the sleep gives background threads time
            // to progress between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val info = WatchStateChangeImpl.watchBaseInfo
        println("boot completed reached WatchStateChangeImpl: ${info.bootCompleted}; network: ${info.networkType}")
        println("ticket (sk_tk): ${Settings.Global.getString(app.contentResolver, "sk_tk")}")
        println("binding read: activated ${info.activated}, user_id ${Settings.Global.getString(app.contentResolver, "user_id")}, token ${BaseApplication.token}, inited ${info.inited}")
        println("contacts stored: ${DatabaseManager.queryContact().map { it.name }}")
        println("websocket open with ids: ${backend.openIds()}")
        println("OTA checks answered: ${ota.checks.size}")
        backend.shutdown()
        ota.stop()
    }
}
