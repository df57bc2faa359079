package com.prinodex.commonservice.ui

import android.app.Activity
import android.app.ActivityManager
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.gson.Gson
import com.prinodex.commonservice.R
import com.prinodex.commonservice.model.MusicDownloadStatus
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.OtaManager
import com.prinodex.commonservice.modules.WatchStateChangeImpl
import com.prinodex.commonservice.stub.WatchBackend
import com.prinodex.commonservice.ui.activity.EmptyActivity
import com.prinodex.commonservice.ui.activity.OtaCheckActivity
import com.prinodex.commonservice.ui.activity.RoamingAlertActivity
import com.prinodex.commonservice.utils.FileUtil
import com.quatelix.ota.stub.OtaServer
import java.io.File
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()
    private val am = app.getSystemService(ActivityManager::class.java)
    private val nm = app.getSystemService(android.app.NotificationManager::class.java)

    @After
    fun tearDown() {
        WatchStateChangeImpl.watchBaseInfo.networkType = NetworkType.NETWORK_NO
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(20)
        }
    }

    private fun onTop(pkg: String, cls: String) =
        shadowOf(am).setTasks(listOf(ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(pkg, cls) }))

    private fun connect(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED)
    )

    /** Opens the screen the app asked for, from the very Intent it built. */
    private fun <T : Activity> open(cls: Class<T>): T {
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == cls.name }
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    private fun posted(text: Int) = shadowOf(nm).allNotifications.any {
        it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == app.getString(text) ||
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == app.getString(text)
    }

    @Test
    fun emptyScreenForShutdownRingtoneWatchfaceAndMusic() {
        WatchStateChangeImpl.watchBaseInfo.shutingdown = false
        NotificationManager.batteryNotifyLevel = -1
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 2))
        idle()
        val shutdown = open(EmptyActivity::class.java)
        assertEquals(app.getString(R.string.shutting_down), shutdown.text(R.id.text_message))
        assertEquals(View.GONE, shutdown.findViewById<View>(R.id.btn_action).visibility)

        onTop("com.xplora.xplauncher", "com.xplora.xplauncher.activity.MainActivity")
        Settings.Global.putInt(app.contentResolver, "launcher_home", 1)
        for ((kind, text) in listOf("Ringtone" to R.string.new_ringtone, "Watchface" to R.string.new_watchface)) {
            NotificationManager.showGoplayContentNotification("content", kind)
            val screen = open(EmptyActivity::class.java)
            assertEquals(app.getString(text), screen.text(R.id.text_message))
            assertTrue(posted(text))
            screen.click(R.id.btn_action)
            assertFalse(posted(text))
            assertTrue(screen.isFinishing)
        }

        val backend = WatchBackend().start()
        try {
            backend.pointApp(app)
            val song = byteArrayOf(1, 2, 3, 4)
            val entity = ChatDbDbEntity().apply { msgId = "mu1"; name = "Song"; url = backend.putFile("song.mp3", song) }
            NotificationManager.showMusicNotification(Gson().toJson(entity), MusicDownloadStatus.NEW, "Song")
            val music = open(EmptyActivity::class.java)
            assertTrue(music.text(R.id.text_message).endsWith("Song"))
            music.click(R.id.btn_action)
            assertTrue(music.isFinishing)
            waitFor("music downloaded") { posted(R.string.done) }
            assertArrayEquals(song, File(FileUtil.musicDir, "mu1.mp3").readBytes())
        } finally {
            backend.shutdown()
        }
    }

    @Test
    fun connectingWhileRoamingTurnsDataRoamingOffAndShowsAlert() {
        // Already connected: the switch skips the first-connect work (init, OTA check).
        WatchStateChangeImpl.watchBaseInfo.networkType = NetworkType.NETWORK_MOBILE
        connect(ConnectivityManager.TYPE_MOBILE)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setIsNetworkRoaming(true)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DATA_ROAMING, 1)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.DATA_ROAMING))
        val alert = open(RoamingAlertActivity::class.java)
        assertEquals(app.getString(R.string.roaming_off), alert.text(R.id.text_message))
        alert.click(R.id.btn_action)
        assertTrue(alert.isFinishing)
    }

    @Test
    fun otaNotificationOpensCheckScreenWhichDownloadsAndInstalls() {
        val server = OtaServer()
        try {
            val payload = "CrAU".toByteArray() + ByteArray(64) { it.toByte() }
            val pkg = File(app.cacheDir, "update.zip")
            ZipOutputStream(pkg.outputStream()).use { zip ->
                zip.putNextEntry(ZipEntry("payload.bin").apply {
                    method = ZipEntry.STORED
                    size = payload.size.toLong()
                    crc = CRC32().apply { update(payload) }.value
                })
                zip.write(payload)
                zip.putNextEntry(ZipEntry("payload_properties.txt"))
                zip.write("FILE_SIZE=${payload.size}\n".toByteArray())
            }
            server.publish("k1", pkg, "V2.0")
            ShadowSystemProperties.override("ro.fota.pullurl", server.checkUrl())
            ShadowSystemProperties.override("ro.fota.posturl", server.reportUrl())
            // A mobile connection (no wifi, so nothing downloads on its own), 34 % battery (enough
            // to install, below the 35 % that starts a check), memory and space for the package.
            connect(ConnectivityManager.TYPE_MOBILE)
            onTop("com.xplora.xplauncher", "com.xplora.xplauncher.activity.MainActivity")
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 34))
            shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply { availMem = 512L shl 20 })
            ShadowStatFs.registerStats(app.filesDir, 65536, 65536, 65536)
            idle()

            OtaManager.forceCheck(true)
            waitFor("OTA notification") { posted(R.string.new_available) }
            val notification = shadowOf(nm).allNotifications.single { it.channelId.startsWith("ota") }
            notification.contentView.apply(app, FrameLayout(app)).findViewById<View>(R.id.notification).performClick()
            idle()
            val screen = open(OtaCheckActivity::class.java)
            assertEquals(app.getString(R.string.ota_version, "V2.0"), screen.text(R.id.text_version))
            assertTrue(screen.text(R.id.text_size).contains("${pkg.length()}"))

            screen.click(R.id.btn_install)
            val power = shadowOf(app.getSystemService(PowerManager::class.java))
            waitFor("installed, reboot asked") { power.timesRebooted == 1 }
        } finally {
            server.stop()
        }
    }
}
