/*
 * Posts a photo chat message for an image that already has an fid, sending the fid and receiver id
 * to the photo endpoint without uploading anything.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendPhotoReq
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor

suspend fun sendPhotoMessage(chatDb: ChatDbDbEntity): BaseResponse<*> {
    // Both fid and receiver id must be set, because !! throws on null.
    val request = SendPhotoReq(fid = chatDb.fid!!, receiver_id = chatDb.receiverId!!)
    val flowable = FlowableFactory.getFlowable("/v2/chat/photo", request, null)
    return SKHttpServiceExecutor.execute(flowable)
}
