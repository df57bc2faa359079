/*
 * Drives SendChatMsgJob over chat rows stored through DatabaseManager, then checks the row and
 * what the backend received. Text and emoji messages go out directly. Voice, photo and video files
 * without a fid are first posted to /v2/file/upload, and the returned fids go into the message. A
 * refused send, a missing file or an unknown type leaves the row failed and posts notification 26.
 * The send helper reads each row back after the job, so every test sees the row as the job left
 * it.
 */
package com.prinodex.commonservice.chat

import com.prinodex.commonservice.Posts
import com.prinodex.commonservice.R
import com.prinodex.commonservice.TestHost
import com.prinodex.commonservice.TestHost.backend
import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.modules.SendChatMsgJob
import com.prinodex.commonservice.modules.database.DatabaseManager

import java.io.File

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A chat message the watch sends, uploaded first where it has a file and no fid. */
@RunWith(RobolectricTestRunner::class)
class ChatSendTest {
    /**
     * Contact 7 is named "Mom", which is the title the failure test expects on its notification.
     */
    @Before
    fun setUp() = TestHost.online(7 to "Mom")

    /** Stores the message as pending under a local id, then sends it; returns its row afterwards. */
    private fun send(type: String, set: ChatDbDbEntity.() -> Unit): ChatDbDbEntity {
        // A nanoTime suffix gives each send its own local msgId, so rows from one test never match
        // each other. set() runs last, so a test's block can override any field set before it.
        val entity = ChatDbDbEntity().apply { this.type = type; receiverId = "user7"; msgId = "local-${System.nanoTime()}"; set() }
        // The inserted _id is kept on the entity so the row read back can be compared with it.
        entity._id = DatabaseManager.insertChatMsg(entity)
        // runBlocking waits for the job to finish, so the row and the backend are settled before
        // they are read.
        runBlocking { SendChatMsgJob(entity)(this) }
        // The row is looked up by entity.msgId after the job, which per the test name takes the
        // server's id. The _id check proves the pending row was updated in place and no second row
        // was added.
        val row = DatabaseManager.queryChatMsgByMsgId(entity.msgId!!)!!
        assertEquals(entity._id, row._id)
        return row
    }

    /**
     * Fills the file with size bytes of value 7 and returns its path; the sizes only make the
     * files differ.
     */
    private fun file(name: String, size: Int) = File(TestHost.app.cacheDir, name).apply { writeBytes(ByteArray(size) { 7 }) }.path

    /**
     * Each upload becomes "type:name", for example "22:rec.amr", so a test can compare them as
     * plain strings.
     */
    private fun uploads() = backend.calls("/v2/file/upload").map { it.json.get("type").asString + ":" + it.json.get("name").asString }

    @Test
    fun textAndEmojiAreSentAndTheRowTakesTheServersMsgId() {
        val text = send("20") { this.text = "hello" }
        assertEquals("3", text.localState)
        assertEquals("hello", backend.message(text.msgId!!)!!.get("text").asString)
        val emoji = send("23") { emojiId = "e5" }
        assertEquals("3", emoji.localState)
        assertEquals(listOf("23", "e5", "user7"), listOf("type", "emoji_id", "receiver").map { backend.message(emoji.msgId!!)!!.get(it).asString })
        // An empty Posts list means no notification was posted for a successful send.
        assertEquals(emptyList<Int>(), Posts.list.map { it.first })
    }

    @Test
    fun filesWithoutFidAreUploadedFirstAndFidsAreSentAsTheyAre() {
        val voice = send("22") { filePath = file("rec.amr", 900); dur = "5" }
        val photo = send("24") { filePath = file("pic.png", 1200) }
        // A video carries two files, a cover and a clip. Both are uploaded, with the cover going
        // up under type 24, as a photo does.
        val video = send("21") { filePath = file("cover.png", 300); videoPath = file("clip.mp4", 5000); dur = "9" }
        assertEquals(listOf("3", "3", "3"), listOf(voice, photo, video).map { it.localState })
        // Uploads are sorted because the test does not depend on their order.
        assertEquals(listOf("21:clip.mp4", "22:rec.amr", "24:cover.png", "24:pic.png"), uploads().sorted())
        val fids = backend.calls("/v2/file/upload").associate { it.json.get("name").asString to it.json.get("fid").asString }
        assertEquals(listOf(fids["rec.amr"], "5"), listOf("fid", "dur").map { backend.message(voice.msgId!!)!!.get(it).asString })
        assertEquals(fids["pic.png"], backend.message(photo.msgId!!)!!.get("fid").asString)
        // A video's fid is the cover fid and the clip fid, joined by a comma with the cover first.
        assertEquals("${fids["cover.png"]},${fids["clip.mp4"]}", backend.message(video.msgId!!)!!.get("fid").asString)
        // The uploaded fids are also written back to the rows, which the resend below relies on.
        assertEquals(listOf(fids["rec.amr"], fids["pic.png"]), listOf(voice.fid, photo.fid))
        // The first upload is the voice file, and its H-File-Key is its name without the
        // extension.
        assertEquals("rec", backend.calls("/v2/file/upload").first().headers["H-File-Key"])

        // Sent again from their rows, or with fids the server has: nothing is uploaded again.
        val again = send("24") { fid = photo.fid }
        // These files are put on the backend so that the server knows the fids in the next send.
        backend.putFile("c1.png", ByteArray(10)); backend.putFile("v1.mp4", ByteArray(10))
        val withFids = send("21") { fid = "c1.png,v1.mp4"; dur = "3" }
        assertEquals(listOf("3", "3"), listOf(again.localState, withFids.localState))
        assertEquals("c1.png,v1.mp4", backend.message(withFids.msgId!!)!!.get("fid").asString)
        // The count is still the four uploads from above, so neither resend uploaded anything.
        assertEquals(4, uploads().size)
    }

    @Test
    fun aRefusedSendAFailedUploadAndAnUnknownTypeAreMarkedFailedAndNotified() {
        // "f-none" is never put on the backend, so the server refuses this fid.
        val refused = send("22") { fid = "f-none"; dur = "2" }
        val noFile = send("24") { filePath = "/nowhere/pic.png" }
        val unknown = send("99") { text = "?" }
        assertEquals(listOf("4", "4", "4"), listOf(refused, noFile, unknown).map { it.localState })
        // Each of the three failures posts its own notification under id 26.
        assertEquals(List(3) { 26 }, Posts.list.map { it.first })
        val n = TestHost.notification(26)!!
        assertEquals(true, n.channelId.startsWith("chat"))
        assertEquals(listOf("Mom", TestHost.str(R.string.chat_send_fail), TestHost.str(R.string.failed)), TestHost.texts(n, R.id.title, R.id.text, R.id.time))
    }
}
