/*
 * Drives connectivity changes through TestHost.network and checks how the app reacts.
 * xp_weak_signal_flag follows connectivity. The first connection after boot runs init, makes one
 * exchange call and opens the websocket. Later reconnections only refresh chat messages and reopen
 * the socket. Init waits for a clock set past 1970. Wi-Fi retries undownloaded music, and roaming
 * on mobile turns data roaming off. paths(from) lists only the backend calls made after a recorded
 * count, so each step is judged by its own calls.
 */
package com.prinodex.commonservice.device

import android.content.Intent
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.provider.Settings
import android.telephony.TelephonyManager

import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.TestHost.global
import com.prinodex.commonservice.TestHost.info
import com.prinodex.commonservice.TestHost.network
import com.prinodex.commonservice.TestHost.otaCheck
import com.prinodex.commonservice.TestHost.send
import com.prinodex.commonservice.TestHost.waitFor
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.database.MusicDbDbEntity
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.sk.SKRetrofitFactory
import com.prinodex.commonservice.ui.activity.RoamingAlertActivity

import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceNetworkTest {
    private val exchange = "/api/v2/userctx/user/child/device/wristwatch/exchange"
    private fun paths(from: Int) = backend.calls.drop(from).map { it.path }

    @Test
    fun networkLostAndRegainedInitsThenRefreshesOnceInited() {
        // Init is held until the clock is past 1970, as the second test shows, so the clock is set
        // first.
        TestHost.clockNow()
        network(null)
        assertEquals(1, global("xp_weak_signal_flag"))
        val start = backend.calls.size
        send(Intent(Intent.ACTION_BOOT_COMPLETED))

        // Connecting after boot is expected to trigger an OTA check.
        otaCheck { network(TYPE_WIFI) }
        assertEquals(0, global("xp_weak_signal_flag"))
        waitFor("init and its websocket") { info.inited && SKRetrofitFactory.ws != null }
        // A single exchange call shows that init ran only once.
        assertEquals(1, paths(start).count { it == exchange })

        // The socket is closed so that reopening it shows up as a new entry in wsIds.
        SKRetrofitFactory.closeWebsocket()
        network(null)
        assertEquals(1, global("xp_weak_signal_flag"))
        val again = backend.calls.size
        val sockets = backend.wsIds.size
        network(TYPE_MOBILE)
        assertEquals(0, global("xp_weak_signal_flag"))
        waitFor("messages refreshed, websocket reopened") {
            "/v2/chat/msg/list" in paths(again) && backend.wsIds.size > sockets && backend.openIds().isNotEmpty()
        }
        // No wristwatch call after reconnecting shows that init was not repeated.
        assertFalse(paths(again).any { it.startsWith("/api/v2/userctx/user/child/device/wristwatch") })
    }

    @Test
    fun timeSetRetriesInitOnceTheClockIsPast1970() {
        val start = backend.calls.size
        send(Intent(Intent.ACTION_BOOT_COMPLETED))
        network(null)
        otaCheck { network(TYPE_WIFI) }
        // Without clockNow, connecting does not start init.
        assertFalse(TestHost.initStartedSince(start))

        TestHost.timeSet()
        waitFor("init") { TestHost.initStartedSince(start) && info.inited }
    }

    @Test
    fun wifiRetriesUndownloadedMusicAndRoamingTurnsDataRoamingOff() {
        val song = backend.putFile("song.mp3", "tune".toByteArray())
        // The rows with path "0" and "1" are expected to be downloaded. The row whose path is
        // already a file location is left alone.
        val rows = listOf("0", "1", "/kept.mp3").mapIndexed { i, path ->
            MusicDbDbEntity().apply { msgId = "dev-music-$i"; url = song; name = "song $i"; this.path = path }
                .also { DatabaseManager.updateMusic(it) }
        }
        fun path(i: Int) = DatabaseManager.queryMusic().first { it.msgId == "dev-music-$i" }.path
        info.networkType = NetworkType.NETWORK_MOBILE

        network(TYPE_MOBILE)
        // Mobile data downloads nothing.
        assertEquals(listOf("0", "1", "/kept.mp3"), rows.indices.map { path(it) })
        network(TYPE_WIFI)
        // On Wi-Fi, both pending rows get a path to a file holding the backend's bytes.
        waitFor("music downloaded") { (0..1).all { File(path(it)!!).let { f -> f.isFile && f.readText() == "tune" } } }
        assertEquals("/kept.mp3", path(2))
        // No roaming alert appears while not roaming.
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.getSystemService(TelephonyManager::class.java)).setIsNetworkRoaming(true)
        global(Settings.Global.DATA_ROAMING, 1)
        network(TYPE_MOBILE)
        assertEquals(0, global(Settings.Global.DATA_ROAMING))
        // Roaming on mobile switches DATA_ROAMING off and starts RoamingAlertActivity.
        assertEquals(RoamingAlertActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
