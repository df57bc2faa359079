/*
 * Uploads a local audio file as amr and then posts it as a voice chat message with its duration,
 * and the send depends on the fid returned by the upload.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendVoiceReq
import com.prinodex.commonservice.model.http.xplora.file.UploadRepo
import com.prinodex.commonservice.modules.http.FileUploader
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor
import com.prinodex.commonservice.utils.Logger

suspend fun uploadAndSendVoice(chatDb: ChatDbDbEntity): BaseResponse<*> {
    Logger.d("ChatMsgManager", "sendChatMsg: VOICE new")
    val uploadResponse = FileUploader.execute("amr", chatDb.filePath!!)
    // Any ckError other than this code skips the send and returns the upload response as it is.
    return if (uploadResponse.ckError == "S000001") {
        val repo = uploadResponse as UploadRepo
        // The fid is stored on the passed entity before sending, so it stays set even if the voice
        // send fails.
        chatDb.fid = repo.fid
        val reqSendVoice =
            SendVoiceReq(
                fid = repo.fid,
                dur = chatDb.dur!!.toInt(),
                receiver_id = chatDb.receiverId!!
            )
        val flowableSendVoice = FlowableFactory.getFlowable("/v2/chat/voice", reqSendVoice, null)
        return SKHttpServiceExecutor.execute(flowableSendVoice)
    } else {
        uploadResponse
    }
}
