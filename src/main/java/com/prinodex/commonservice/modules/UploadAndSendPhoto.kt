/*
 * Uploads a local image as png and then posts it as a photo chat message, so two requests run in
 * order and the second needs the fid from the first.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendPhotoReq
import com.prinodex.commonservice.model.http.xplora.file.UploadRepo
import com.prinodex.commonservice.modules.http.FileUploader
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor

suspend fun uploadAndSendPhoto(chatDb: ChatDbDbEntity): BaseResponse<*> {
    val uploadResponse = FileUploader.execute("png", chatDb.filePath!!)
    // Only this exact ckError goes on to the send; any other value returns the upload response
    // unchanged and sends no message.
    return if (uploadResponse.ckError == "S000001") {
        val repo = uploadResponse as UploadRepo
        // The fid is written onto the passed entity, so the caller keeps it even if the send below
        // fails.
        chatDb.fid = repo.fid
        val reqSendPhoto =
            SendPhotoReq(fid = repo.fid, receiver_id = chatDb.receiverId!!)
        val flowableSendPhoto =
            FlowableFactory.getFlowable("/v2/chat/photo", reqSendPhoto, null)
        return SKHttpServiceExecutor.execute(flowableSendPhoto)
    } else {
        uploadResponse
    }
}
