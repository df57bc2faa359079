/*
 * Drives three of the app's screens end to end under Robolectric. A battery broadcast, a
 * notification call or a network change makes the app start an activity. The test takes that
 * activity's Intent from the shadow application, builds the screen from it, then reads its text
 * and clicks its buttons. Notifications are checked through the framework notification manager's
 * shadow, by text or title. idle() or waitFor lets the app's posted and background work finish
 * between steps, and TestHost supplies the app, the back ends and the device state.
 */
package com.prinodex.commonservice.ui

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.prinodex.commonservice.R
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.app
import com.prinodex.commonservice.TestHost.idle
import com.prinodex.commonservice.TestHost.top
import com.prinodex.commonservice.TestHost.waitFor
import com.prinodex.commonservice.model.MusicDownloadStatus
import com.prinodex.commonservice.model.NetworkType
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.OtaManager
import com.prinodex.commonservice.ui.activity.EmptyActivity
import com.prinodex.commonservice.ui.activity.OtaCheckActivity
import com.prinodex.commonservice.ui.activity.RoamingAlertActivity
import com.prinodex.commonservice.utils.FileUtil
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * This is the framework notification service, not the app's module of the same name imported
     * above; posted() reads its shadow.
     */
    private val nm = app.getSystemService(android.app.NotificationManager::class.java)

    /** Opens the screen the app asked for, from the very Intent it built. */
    private fun <T : Activity> open(cls: Class<T>): T {
        // Takes started Intents in order until one targets cls, dropping the earlier ones. When
        // the queue runs out, nextStartedActivity returns null, which ends the sequence and makes
        // first() throw.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == cls.name }
        // setup() takes the activity through create, start and resume, so its views can be read
        // and clicked at once.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * idle() after the click runs the work the click posted, so the next assertion sees the screen
     * finishing or the notification cancelled.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }
    /**
     * True when any notification's text or title equals the resource string, so it holds whichever
     * of the two fields the app put the message in.
     */
    private fun posted(text: Int) = shadowOf(nm).allNotifications.any {
        it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() == app.getString(text) ||
            it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == app.getString(text)
    }

    @Test
    fun emptyScreenForShutdownRingtoneWatchfaceAndMusic() {
        // A battery broadcast at level 2 must end on the shutting-down screen, with its action
        // button hidden.
        NotificationManager.batteryNotifyLevel = -1
        TestHost.send(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 2))
        val shutdown = open(EmptyActivity::class.java)
        assertEquals(app.getString(R.string.shutting_down), shutdown.text(R.id.text_message))
        assertEquals(View.GONE, shutdown.findViewById<View>(R.id.btn_action).visibility)

        // Puts the launcher's main activity in front and sets launcher_home to 1 before the
        // content notifications are shown.
        top("com.xplora.xplauncher", "com.xplora.xplauncher.activity.MainActivity")
        Settings.Global.putInt(app.contentResolver, "launcher_home", 1)
        // Each kind must open the screen and post a notification with the same string. The action
        // button then cancels that notification and closes the screen.
        for ((kind, text) in listOf("Ringtone" to R.string.new_ringtone, "Watchface" to R.string.new_watchface)) {
            NotificationManager.showGoplayContentNotification("content", kind)
            val screen = open(EmptyActivity::class.java)
            assertEquals(app.getString(text), screen.text(R.id.text_message))
            assertTrue(posted(text))
            screen.click(R.id.btn_action)
            assertFalse(posted(text))
            assertTrue(screen.isFinishing)
        }

        val song = byteArrayOf(1, 2, 3, 4)
        // The back end serves the song's bytes at the returned URL, and the entity reaches the
        // notification as JSON.
        val entity = ChatDbDbEntity().apply { msgId = "mu1"; name = "Song"; url = TestHost.backend.putFile("song.mp3", song) }
        NotificationManager.showMusicNotification(Gson().toJson(entity), MusicDownloadStatus.NEW, "Song")
        val music = open(EmptyActivity::class.java)
        assertTrue(music.text(R.id.text_message).endsWith("Song"))
        music.click(R.id.btn_action)
        assertTrue(music.isFinishing)
        // The download runs after the screen closes, so the test polls for the done notification.
        // The file is named after msgId, as mu1.mp3.
        waitFor("music downloaded") { posted(R.string.done) }
        assertArrayEquals(song, File(FileUtil.musicDir, "mu1.mp3").readBytes())
    }

    @Test
    fun connectingWhileRoamingTurnsDataRoamingOffAndShowsAlert() {
        // Already connected: the switch skips the first-connect work (init, OTA check).
        TestHost.info.networkType = NetworkType.NETWORK_MOBILE
        // Roaming is on and data roaming is enabled, then a mobile connection comes up. The app
        // must switch data roaming off (0) and open the roaming alert.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setIsNetworkRoaming(true)
        Settings.Global.putInt(app.contentResolver, Settings.Global.DATA_ROAMING, 1)
        TestHost.network(ConnectivityManager.TYPE_MOBILE)
        assertEquals(0, Settings.Global.getInt(app.contentResolver, Settings.Global.DATA_ROAMING))
        val alert = open(RoamingAlertActivity::class.java)
        assertEquals(app.getString(R.string.roaming_off), alert.text(R.id.text_message))
        alert.click(R.id.btn_action)
        assertTrue(alert.isFinishing)
    }

    @Test
    fun otaNotificationOpensCheckScreenWhichDownloadsAndInstalls() {
        // Under 1000 bytes: the screen shows the size in bytes.
        val pkg = TestHost.abPackage(File(app.cacheDir, "update.zip"), "CrAU".toByteArray() + ByteArray(64) { it.toByte() })
        // The server offers key k1 as version V2. The screen must show that version, and its size
        // text must contain the package length.
        TestHost.ota.publish("k1", pkg, "V2.0")
        // A mobile connection (no wifi, so nothing downloads on its own), a battery enough to
        // install, memory and space for the package.
        TestHost.otaDevice(wifi = false)

        OtaManager.forceCheck(true)
        waitFor("OTA notification") { posted(R.string.new_available) }
        // single() on the ota channel fails if the app posted no OTA notification, or more than
        // one.
        TestHost.tap(shadowOf(nm).allNotifications.single { it.channelId.startsWith("ota") })
        val screen = open(OtaCheckActivity::class.java)
        assertEquals(app.getString(R.string.ota_version, "V2.0"), screen.text(R.id.text_version))
        assertTrue(screen.text(R.id.text_size).contains("${pkg.length()}"))

        screen.click(R.id.btn_install)
        // Clicking install must download over mobile and install; the run ends when the power
        // manager shadow counts one reboot.
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        waitFor("installed, reboot asked") { power.timesRebooted == 1 }
    }
}
