package com.prinodex.commonservice.net

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.location.LocationManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.telephony.CellInfo
import android.telephony.TelephonyManager

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.Config
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.stub.WatchBackend

import java.time.Instant

import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CellIdentityLteBuilder
import org.robolectric.shadows.CellInfoLteBuilder
import org.robolectric.shadows.CellSignalStrengthLteBuilder
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSystemProperties

/**
 * What the net tests share: the back-end stand-in, the watch's process-wide state put back to a
 * fresh start, network events and waits.
 */
object NetHost {
    val context: Context get() = BaseApplication.globalContext

    /** The back-end stand-in, the app pointed at it; the OTA check a network event starts too. */
    fun backend(): WatchBackend {
        val backend = WatchBackend().start()
        backend.pointApp(context)
        ShadowSystemProperties.override("ro.fota.pullurl", backend.xpUrl + "ota/check")
        ShadowSystemProperties.override("ro.fota.posturl", backend.xpUrl + "ota/report")
        return backend
    }

    /** Not booted, no network, never inited or activated, no token, no XP key yet. */
    fun freshWatch() {
        SKRetrofitFactory.closeWebsocket()
        WatchStateChangeImpl.watchBaseInfo.apply {
            bootCompleted = false
            networkType = NetworkType.NETWORK_NO
            inited = false
            activated = false
            userId = ""
        }
        WatchStateChangeImpl.mTicket = null
        BaseApplication.token = ""
        BaseApplication.serverInfo.apiKey = ""
        Config.IMEI = "860000000000017"
    }

    /** The network the connectivity service reports (null: none), broadcast as the system does. */
    fun network(type: Int?) {
        val info = type?.let {
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
        }
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        ShadowLooper.idleMainLooper()
    }

    /** The clock set (the host starts at 1970, which init waits past), as the system broadcasts it. */
    fun timeSet() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli())
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
        ShadowLooper.idleMainLooper()
    }

    /** The cells the modem reports (null: it gives no list); GPS is off until a test turns it on. */
    fun device(cells: List<CellInfo>?) {
        shadowOf(context.getSystemService(TelephonyManager::class.java)).setAllCellInfo(cells)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    }

    fun lte(ci: Int, tac: Int, dbm: Int, registered: Boolean, operator: String = "OpA"): CellInfo =
        CellInfoLteBuilder.newBuilder().setRegistered(registered)
            .setCellIdentity(
                CellIdentityLteBuilder.newBuilder().setCi(ci).setTac(tac).setMcc("262").setMnc("01")
                    .setLongOperatorName(operator).build()
            )
            .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(dbm).build())
            .build()

    fun alarms(action: String): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { it.operation != null && shadowOf(it.operation).savedIntent.action == action }

    /** Runs the main looper until done() holds. */
    fun await(what: String, timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** For what must not happen: the app gets this long to do it anyway. */
    fun settle(ms: Long = 1_000) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }
}
