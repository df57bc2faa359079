/*
 * Sends one stored chat message according to its type and records the outcome on that same entity.
 * Text and emoji are sent directly. Voice and photo are sent by fid when one exists, or uploaded
 * first when it does not. Video uploads whichever cover and video files lack fids, concurrently,
 * before posting. Each path runs as an async on the caller's scope, and its awaited response sets
 * localState and msgId, then triggers any failure notification and the database update, in that
 * order.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendMsgRepo
import com.prinodex.commonservice.model.http.xplora.chat.SendVideoReq
import com.prinodex.commonservice.model.http.xplora.file.UploadRepo
import com.prinodex.commonservice.model.ws.WSConst
import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.modules.http.FileUploader
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * The entity is mutated in place and written back, so each instance serves one send of one
 * message.
 */
internal class SendChatMsgJob(private val entity: ChatDbDbEntity) {
    suspend operator fun invoke(scope: CoroutineScope) {
        Logger.d("ChatMsgManager","sendChatMsg: ${entity.type!!.toInt()}")
        // type must be non-null; any number without a branch leaves job null, and the message is
        // marked failed.
        val job = when (entity.type!!.toInt()) {
            WSConst.CHAT_TEXT -> scope.async { sendTextMessage(entity) }
            WSConst.CHAT_EMOJI -> scope.async { sendEmojiMessage(entity) }

            WSConst.CHAT_VOICE -> {
                Logger.d("ChatMsgManager","sendChatMsg: VOICE")
                // A non-null fid means the voice file is already on the server and is sent by
                // reference; otherwise it is uploaded first.
                if (entity.fid != null) scope.async { sendVoiceMessage(entity) }
                else scope.async { uploadAndSendVoice(entity) }
            }

            WSConst.CHAT_PIC -> {
                if (entity.fid != null) scope.async { sendPhotoMessage(entity) }
                else scope.async { uploadAndSendPhoto(entity) }
            }

            WSConst.CHAT_VIDEO -> {
                val pic: String
                val video: String
                if (entity.fid != null) {
                    // fid holds "coverFid,videoFid"
                    val fids = entity.fid!!.split(",")
                    // Expects at least two comma-separated parts, for example "a1,b2" gives cover
                    // a1 and video b2.
                    pic = fids[0]
                    video = fids[1]
                } else {
                    pic = entity.filePath!!
                    video = entity.videoPath!!
                }

                // Files that have fids are on the server already; only paths are uploaded.
                val uploadPic = scope.async { if (entity.fid != null) null else withContext(Dispatchers.Default) { FileUploader.execute("png", pic) } }
                // Both uploads are started before either is awaited, so cover and video upload
                // concurrently on Dispatchers.Default.
                val uploadVideo = scope.async { if (entity.fid != null) null else withContext(Dispatchers.Default) { FileUploader.execute("mp4", video) } }

                // A null result means no upload ran, and the check below counts it as success.
                val picRepo = uploadPic.await()
                val videoRepo = uploadVideo.await()

                // The video message is sent only when both the cover and video uploads succeed (or
                // were not needed); otherwise the job stays null and the message is marked failed.
                if ((picRepo?.ckError ?: "S000001") == "S000001" && (videoRepo?.ckError ?: "S000001") == "S000001") {
                    scope.async {
                        // An upload result supplies its fid; otherwise pic already holds the fid
                        // split from entity.fid.
                        val picFid = (picRepo as UploadRepo?)?.fid ?: pic
                        val videoFid = (videoRepo as UploadRepo?)?.fid ?: video
                        val request = SendVideoReq(
                            picFid,
                            videoFid,
                            entity.dur!!.toInt(),
                            entity.receiverId!!
                        )
                        SKHttpServiceExecutor.execute(FlowableFactory.getFlowable("/v2/chat/video", request, null))
                    }
                } else null
            }

            else -> null
        }

        // localState "3" marks a sent message, "4" a failed one
        if (job == null) entity.localState = "4"
        else {
            // The cast expects every path to resolve to a BaseResponse or null.
            val rs = job.await() as BaseResponse<*>?
            if (rs != null) {
                if (rs.ckError == "S000001") {
                    entity.localState = "3"
                    // A successful response must be a SendMsgRepo; its msgId is stored on the
                    // entity.
                    entity.msgId = (rs as SendMsgRepo).msgId
                } else entity.localState = "4"
            }
            else entity.localState = "4"
        }

        // Runs before the database write, for every state other than "3".
        if (entity.localState != "3") NotificationManager.showChatFailNotification(entity)
        // The entity is persisted on every path, whether the send succeeded or failed.
        DatabaseManager.updateChatMsg(entity)
    }
}
