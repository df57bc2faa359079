/*
 * Posts a voice chat message for an already uploaded file, sending its fid, duration and receiver
 * id to the voice endpoint.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendVoiceReq
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor

suspend fun sendVoiceMessage(chatDb: ChatDbDbEntity): BaseResponse<*> {
    // The stored duration is converted with toInt before sending, and a null fid, duration or
    // receiver id throws here.
    val request =
        SendVoiceReq(fid = chatDb.fid!!, dur = chatDb.dur!!.toInt(), receiver_id = chatDb.receiverId!!)
    val flowable = FlowableFactory.getFlowable("/v2/chat/voice", request, null)
    return SKHttpServiceExecutor.execute(flowable)
}
