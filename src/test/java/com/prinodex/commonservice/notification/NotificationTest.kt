package com.prinodex.commonservice.notification

import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.widget.TextView

import com.prinodex.commonservice.Posts
import com.prinodex.commonservice.R
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.mqtt.BaseMessage
import com.prinodex.commonservice.model.mqtt.PushData
import com.prinodex.commonservice.modules.NotificationManager
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.updateMsg
import com.prinodex.commonservice.ui.activity.DiagnosticAttentionActivity
import com.prinodex.commonservice.utils.FileUtil

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's notifications, their channels, the home-screen keys and the taps. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * A getter, not a stored value, so every use reads whatever TestHost.app is at that moment.
     */
    private val context get() = TestHost.app
    private val resolver get() = context.contentResolver
    /**
     * The platform notification service, written fully qualified because the app's own
     * NotificationManager module is imported under the same simple name.
     */
    private val system get() = context.getSystemService(android.app.NotificationManager::class.java)

    @Before
    fun setUp() = TestHost.online(7 to "Mom")

    private fun str(id: Int) = TestHost.str(id)
    /**
     * Reads the "new_message" global key that shows set for the home screen; it is null when the
     * key was never written or was reset to null.
     */
    private fun home() = Settings.Global.getString(resolver, "new_message")
    /**
     * Channel ids carry a numeric suffix that changes each time the channels are rebuilt, so
     * trailing digits are stripped before comparing, e.g. "system3" becomes "system".
     */
    private fun Notification.channel() = channelId.trimEnd { it.isDigit() }
    /**
     * A chat row whose sender and receiver are both user7, used by the two chat tap cases.
     */
    private fun chat() = ChatDbDbEntity().apply { type = "20"; senderUserId = "user7"; receiverId = "user7"; text = "hi" }

    @Test
    fun eachShowPostsItsLayoutOnItsChannelAndSetsTheHomeKeysAndEachCancelRemovesIt() {
        // Each case holds the notification id, the channel base name, the texts expected in the
        // name, title and text views in that order, the colour resource of the name view, the
        // "new_message" value expected after showing (null means the show must not write it), and
        // the show and cancel calls.
        class Case(val id: Int, val channel: String, val texts: List<String>, val color: Int, val home: String?, val show: () -> Unit, val cancel: () -> Unit)
        val cases = listOf(
            Case(27, "system", listOf(str(R.string.package_name_system), str(R.string.battery_low), str(R.string.battery_low)), R.color.notify_battery_low, null,
                NotificationManager::showBatteryLowNotify, NotificationManager::cancelBatteryLowNotify),
            Case(28, "system", listOf(str(R.string.package_name_system), str(R.string.charging), str(R.string.charging)), R.color.notify_charging, null,
                NotificationManager::showChargingNotify, NotificationManager::cancelChargingNotify),
            Case(255, "ota", listOf(str(R.string.package_name_ota), str(R.string.ota_title), str(R.string.new_available)), R.color.notify_ota, str(R.string.new_available),
                NotificationManager::showOtaNotification, NotificationManager::cancelOtaNotification),
            Case(29, "system", listOf(str(R.string.missed_call), "Mom", str(R.string.missed_call)), R.color.notify_missed_call, str(R.string.missed_call),
                { NotificationManager.showMissedCallNotification("+4555507") }, NotificationManager::cancelMissedCallNotification),
            Case(30, "system", listOf(str(R.string.new_ringtone), str(R.string.new_ringtone), "Rainbow"), R.color.notify_ringtone, str(R.string.new_ringtone),
                { NotificationManager.showGoplayContentNotification("Rainbow", "Ringtone") }, NotificationManager::cancelRingtoneNotification),
            Case(31, "system", listOf(str(R.string.new_watchface), str(R.string.new_watchface), "Sunset"), R.color.notify_watchface, str(R.string.new_watchface),
                { NotificationManager.showGoplayContentNotification("Sunset", "Watchface") }, NotificationManager::cancelWatchfaceNotification),
            Case(32, "music_downloading", listOf(str(R.string.new_music), str(R.string.downloading_notify), "40%"), R.color.notify_music, "",
                { NotificationManager.showMusicDownloadingNotification(40) }, NotificationManager::cancelMusicDownloadingNotification),
        )
        // The home key is reset before each case so a value left by the previous case cannot pass
        // for this one; a case expecting null passes only if its show never writes the key.
        for (c in cases) {
            Settings.Global.putString(resolver, "new_message", null)
            c.show()
            // The lookup is by notification id; the !! fails the test when nothing was posted
            // under it.
            val n = TestHost.notification(c.id)!!
            assertEquals(c.channel, n.channel())
            assertEquals(c.texts, TestHost.texts(n, R.id.name, R.id.title, R.id.text))
            assertEquals(context.getColor(c.color), TestHost.view(n).findViewById<TextView>(R.id.name).currentTextColor)
            assertEquals(c.home, home())
            // Every cancel must remove its notification before the next case runs.
            c.cancel()
            assertNull(TestHost.notification(c.id))
        }
        // Some show or cancel in the loop leaves "new_call" at 1, and no later step in the loop
        // resets it; 0 is the default when the key is absent.
        assertEquals(1, Settings.Global.getInt(resolver, "new_call", 0))

        // Running and pending share id 34, so the pending call replaces the running notification
        // in place and the second lookup sees the new one.
        NotificationManager.showDiagnosticRunning()
        var n = TestHost.notification(34)!!
        assertEquals("diagnostic", n.channel())
        // The flags are compared exactly, so any extra flag on the running notification fails this
        // check.
        assertEquals(Notification.FLAG_ONGOING_EVENT or Notification.FLAG_ONLY_ALERT_ONCE, n.flags)
        assertEquals(listOf(str(R.string.running), str(R.string.uploading)), TestHost.texts(n, R.id.status, R.id.summary))
        NotificationManager.showDiagnosticPending()
        n = TestHost.notification(34)!!
        assertEquals(listOf(str(R.string.pending), str(R.string.need_upload_summary)), TestHost.texts(n, R.id.status, R.id.summary))
        assertEquals(context.getColor(R.color.diag_red), TestHost.view(n).findViewById<TextView>(R.id.status).currentTextColor)
        // Only the pending state is checked to write the share-log text; cancelling then writes an
        // empty string rather than null.
        assertEquals(str(R.string.notify_share_log), home())
        NotificationManager.cancelNotificationDiagnostic()
        assertNull(TestHost.notification(34))
        assertEquals("", home())
    }

    @Test
    fun aChangedRingingVibrationRebuildsTheChannelsUnderNewIds() {
        // This first post fixes the current channel suffix; for example "system4" gives next = 5.
        NotificationManager.showBatteryLowNotify()
        val before = Posts.list.last().second.channelId
        val next = before.removePrefix("system").toInt() + 1
        // Toggles the setting from whatever value it holds, with 0 taken when it is unset, so the
        // test does not depend on state left by earlier tests.
        Settings.System.putInt(resolver, "vibrate_when_ringing", if (Settings.System.getInt(resolver, "vibrate_when_ringing", 0) == 1) 0 else 1)
        val vibrate = Settings.System.getInt(resolver, "vibrate_when_ringing", 0) == 1

        NotificationManager.showMusicDownloadingNotification(5)
        NotificationManager.showChargingNotify()
        // drop(1) skips the battery-low post, so Posts.list is expected to hold only that post
        // before these two; both posts must already use the new suffix.
        assertEquals(listOf("music_downloading$next", "system$next"), Posts.list.drop(1).map { it.second.channelId })
        assertNull(system.getNotificationChannel(before))
        // The four sounding channels follow the new vibration setting, while the downloading
        // channel neither vibrates nor plays a sound whatever the setting.
        listOf("chat", "system", "ota", "music").forEach { assertEquals(vibrate, system.getNotificationChannel("$it$next").shouldVibrate()) }
        val downloading = system.getNotificationChannel("music_downloading$next")
        assertEquals(listOf(false, null), listOf(downloading.shouldVibrate(), downloading.sound))

        // Flipping the setting back must bump the suffix again, from next to next + 1, and the
        // diagnostic channel is created under that new suffix too.
        Settings.System.putInt(resolver, "vibrate_when_ringing", if (vibrate) 0 else 1)
        NotificationManager.showDiagnosticRunning()
        assertEquals("diagnostic${next + 1}", Posts.list.last().second.channelId)
        assertEquals(!vibrate, system.getNotificationChannel("diagnostic${next + 1}").shouldVibrate())
    }

    @Test
    fun tapsCancelTheirNotificationAndOpenWhatTheyName() {
        // Intents resolve only against activities registered with the shadow package manager, so a
        // chat launcher and a dialer are added with filters matching what the taps send.
        val pm = shadowOf(context.packageManager)
        val chatApp = ComponentName("com.xplora.xpchat", "com.xplora.xpchat.MainActivity")
        pm.addActivityIfNotPresent(chatApp)
        pm.addIntentFilterForActivity(chatApp, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val dialer = ComponentName("com.example.dialer", "com.example.dialer.Dial")
        pm.addActivityIfNotPresent(dialer)
        pm.addIntentFilterForActivity(dialer, IntentFilter(Intent.ACTION_DIAL).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("tel") })
        // Each entry holds the notification id, the show call, and the expected started activity
        // class or, for an intent without a component, "action data".
        val taps = listOf<Triple<Int, () -> Unit, String>>(
            Triple(26, { NotificationManager.showChatNotification(chat()) }, chatApp.className),
            Triple(26, { NotificationManager.showChatFailNotification(chat()) }, chatApp.className),
            Triple(29, { NotificationManager.showMissedCallNotification("5550999") }, "${Intent.ACTION_DIAL} tel:5550999"),
            Triple(30, { NotificationManager.showGoplayContentNotification("Rainbow", "Ringtone") }, "com.xplora.xpsettings.Activity.RingToneActivity"),
            Triple(31, { NotificationManager.showGoplayContentNotification("Sunset", "Watchface") }, "com.xplora.xplauncher.activity.FaceSelectActivity"),
            Triple(34, NotificationManager::showDiagnosticRunning, DiagnosticAttentionActivity::class.java.name),
        )
        // Both chat cases use id 26, and each tap is expected to start exactly one activity.
        for ((id, show, opened) in taps) {
            show()
            TestHost.tap(TestHost.notification(id)!!)
            val started = shadowOf(context).nextStartedActivity
            // An explicit intent is compared by class name; the dial intent has no component, so
            // it yields e.g. "android.intent.action.DIAL tel:5550999".
            assertEquals(opened, started.component?.className ?: "${started.action} ${started.data}")
            // Every tap cancels its notification except the diagnostic one (id 34), which stays
            // posted.
            if (id != 34) assertNull(TestHost.notification(id))
        }
    }

    /** New music pushed from user7, its notification tapped; the posts until the download ends. */
    private fun tapNewMusic(msgId: String): List<Notification> {
        // updateMsg is a suspend function, hence runBlocking; it is expected to post the new-music
        // notification under id 32.
        runBlocking { updateMsg(BaseMessage<Any>(data = PushData(msgId, null))) }
        // Clearing after the push drops the new-music post itself, so the returned list holds only
        // what the tap caused.
        Posts.list.clear()
        TestHost.tap(TestHost.notification(32)!!)
        // Waits for a post on the "music" channel (the base name, not "music_downloading"), which
        // marks the end of the download, done or failed.
        TestHost.waitFor("music download of $msgId") { Posts.list.any { it.second.channel() == "music" } }
        // Every post after the tap uses id 32, so progress updates and the end post replace one
        // notification.
        assertEquals(List(Posts.list.size) { 32 }, Posts.list.map { it.first })
        return Posts.list.map { it.second }
    }

    /**
     * Drops the final end post and renders each progress post as "channel text", e.g.
     * "music_downloading 40%".
     */
    private fun progress(posts: List<Notification>) = posts.dropLast(1).map { it.channel() + " " + TestHost.texts(it, R.id.text)[0] }

    @Test
    fun aNewMusicTapDownloadsItWithProgressAndEndsDoneOrFailed() {
        // 60,000 bytes following a pattern that repeats every 251 bytes, so a truncated or
        // misordered download changes the content.
        val song = ByteArray(60_000) { (it % 251).toByte() }
        backend.putFile("song.mp3", song)
        val ok = backend.putMessage(mapOf("type" to 104, "sender" to "user7", "name" to "Song", "url" to "song.mp3"))
        // This message points at a URL that was never put on the backend, so its download is
        // expected to fail.
        val lost = backend.putMessage(mapOf("type" to 104, "sender" to "user7", "name" to "Lost", "url" to "lost.mp3"))

        val done = tapNewMusic(ok)
        val steps = progress(done)
        // Progress must start at 0% and end at 100%, every step must be a percentage on the
        // downloading channel, and 60,000 bytes must give more than three steps.
        assertEquals(listOf("music_downloading 0%", "music_downloading 100%"), listOf(steps.first(), steps.last()))
        assertEquals(steps.size, steps.filter { it.startsWith("music_downloading ") && it.endsWith("%") }.size)
        assertEquals(true, steps.size > 3)
        assertEquals(listOf("Song", str(R.string.done)), TestHost.texts(done.last(), R.id.title, R.id.text))
        assertEquals(context.getColor(R.color.download_done), TestHost.view(done.last()).findViewById<TextView>(R.id.text).currentTextColor)
        // Tapping the done notification dismisses id 32.
        TestHost.tap(done.last())
        assertNull(TestHost.notification(32))

        val failed = tapNewMusic(lost)
        // A failed download posts only 0% before its failed end post.
        assertEquals(listOf("music_downloading 0%"), progress(failed))
        assertEquals(listOf("Lost", str(R.string.failed)), TestHost.texts(failed.last(), R.id.title, R.id.text))

        val rows = DatabaseManager.queryMusic().filter { it.msgId == ok || it.msgId == lost }.associate { it.msgId to it.path }
        // The successful row stores the file path musicDir/<msgId>.mp3, while the failed row
        // stores "1".
        assertEquals(mapOf(ok to File(FileUtil.musicDir, "$ok.mp3").path, lost to "1"), rows)
        assertArrayEquals(song, File(rows[ok]!!).readBytes())
    }
}
