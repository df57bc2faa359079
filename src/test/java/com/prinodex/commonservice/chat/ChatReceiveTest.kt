/*
 * Tests how updateMsg handles a chat push. push() wraps a message id and the push id "push-<id>"
 * in a BaseMessage and runs updateMsg under runBlocking, so fetching, storing, downloading and
 * notifying have all finished before the assertions. Messages and files are first published on
 * WatchBackend, then pushed by id. Results are read from the chat table, the downloaded files,
 * per-contact unread counts, notifications 26 and 32, and Settings.Global. setUp puts the watch
 * online with contacts user7 "Mom" and user8 "Dad", both with nothing unread.
 */
package com.prinodex.commonservice.chat

import android.app.Notification
import android.provider.Settings

import com.prinodex.commonservice.Posts
import com.prinodex.commonservice.R
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.model.mqtt.BaseMessage
import com.prinodex.commonservice.model.mqtt.PushData
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.updateMsg
import com.prinodex.commonservice.utils.FileUtil

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A pushed chat message fetched, stored once, counted, notified and its media downloaded. */
@RunWith(RobolectricTestRunner::class)
class ChatReceiveTest {
    private val resolver get() = TestHost.app.contentResolver

    @Before
    fun setUp() = TestHost.online(7 to "Mom", 8 to "Dad")

    /**
     * runBlocking returns only after the suspending updateMsg has completed.
     */
    private fun push(msgId: String) = runBlocking { updateMsg(BaseMessage<Any>(data = PushData(msgId, "push-$msgId"))) }

    @Test
    fun pushedVoiceIsFetchedStoredCountedNotifiedAndDownloadedOnce() {
        // The bytes follow a pattern so that the stored file can be compared byte for byte.
        val voice = ByteArray(3000) { it.toByte() }
        backend.putFile("v7.amr", voice)
        val msgId = backend.putMessage(mapOf("type" to 22, "sender" to "user7", "receiver" to "watch", "fid" to "v7.amr", "dur" to 4))
        push(msgId)

        // There is exactly one fetch: the message id goes in the JSON body and the push id in the
        // H-Push-ID header.
        val fetch = backend.calls("/v2/chat/msg").single()
        assertEquals(msgId, fetch.json.get("msgId").asString)
        assertEquals("push-$msgId", fetch.headers["H-Push-ID"])
        val row = DatabaseManager.queryChatMsgByMsgId(msgId)!!
        assertEquals(listOf("22", "user7", "v7.amr", "4"), listOf(row.type, row.senderUserId, row.fid, row.dur))
        // The voice file is saved under FileUtil.voiceDir as <msgId>.amr, not under the server's
        // file id.
        assertEquals(File(FileUtil.voiceDir, "$msgId.amr").path, row.filePath)
        assertArrayEquals(voice, File(row.filePath!!).readBytes())
        // Only the sender's unread count rises; the other contact stays at "0".
        assertEquals(listOf("1", "0"), listOf(TestHost.unread(7), TestHost.unread(8)))
        // Chat uses notification id 26, and the custom layout shows "Chat", the sender's contact
        // name and the new-message string.
        val n = TestHost.notification(26)!!
        assertTrue(n.channelId.startsWith("chat"))
        assertEquals(listOf("Chat", "Mom", TestHost.str(R.string.new_msg)), TestHost.texts(n, R.id.name, R.id.title, R.id.text))
        assertEquals(TestHost.str(R.string.new_msg), Settings.Global.getString(resolver, "new_message"))
        assertEquals(1, Settings.Global.getInt(resolver, "new_msg", 0))

        // Pushing the same id again must neither fetch again nor count again.
        push(msgId)
        assertEquals(1, backend.calls("/v2/chat/msg").size)
        assertEquals("1", TestHost.unread(7))

        // The next one is counted into the title and shows its text.
        push(backend.putMessage(mapOf("type" to 20, "sender" to "user7", "text" to "see you")))
        // The second unread message from Mom turns the title into "Mom(2)", and the text shows the
        // message text.
        assertEquals(listOf("Mom(2)", "see you"), TestHost.texts(TestHost.notification(26)!!, R.id.title, R.id.text))
    }

    @Test
    fun musicIsOnlyNotifiedAFailedFetchLeavesNothingAndAVideoUnderTheOpenChatAppIsStoredButNotNotified() {
        // Type 104 (music) is not stored in the chat table and leaves unread at "0", but it is
        // posted on id 32.
        val music = backend.putMessage(mapOf("type" to 104, "sender" to "user8", "name" to "Song", "url" to "song.mp3"))
        push(music)
        assertNull(DatabaseManager.queryChatMsgByMsgId(music))
        assertEquals("0", TestHost.unread(8))
        val n = TestHost.notification(32)!!
        assertTrue(n.channelId.startsWith("music"))
        assertEquals(listOf(TestHost.str(R.string.new_music), "New music from Dad"), TestHost.texts(n, R.id.name, R.id.title))
        assertEquals(TestHost.str(R.string.new_music), Settings.Global.getString(resolver, "new_message"))

        // The list is cleared so that the next check sees only posts caused by the unknown id.
        Posts.list.clear()
        // The backend has no message for this id, so the fetch fails and nothing is stored or
        // posted.
        push("m-unknown")
        assertNull(DatabaseManager.queryChatMsgByMsgId("m-unknown"))
        assertEquals(emptyList<Pair<Int, Notification>>(), Posts.list)

        // This puts the chat app's activity on top, to check that the push is still stored but not
        // notified.
        TestHost.top("com.xplora.xpchat", "com.xplora.xpchat.ChatActivity")
        backend.putFile("c9.png", ByteArray(100))
        backend.putFile("v9.mp4", ByteArray(4000))
        // The fid lists a cover and a video, comma-separated. They are saved as <id>.jpg and
        // <id>.mp4 even though the cover is served as .png.
        val video = backend.putMessage(mapOf("type" to 21, "sender" to "user8", "fid" to "c9.png,v9.mp4", "dur" to 6))
        push(video)
        val row = DatabaseManager.queryChatMsgByMsgId(video)!!
        assertEquals(listOf("$video.jpg", "$video.mp4"), listOf(row.filePath, row.videoPath).map { File(it!!).name })
        // File lengths of 100 and 4000 show that both files were fully downloaded.
        assertEquals(listOf(100L, 4000L), listOf(row.filePath, row.videoPath).map { File(it!!).length() })
        assertEquals("1", TestHost.unread(8))
        // The message counts as unread, yet nothing is posted while the chat app is on top.
        assertEquals(emptyList<Pair<Int, Notification>>(), Posts.list)
    }
}
