/*
 * Posts a text chat message built from the entity's text and receiver id to the text endpoint and
 * returns the executor's response.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendTextReq
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor

suspend fun sendTextMessage(chatDb: ChatDbDbEntity) :BaseResponse<*>{
    // If the text or the receiver id is null, the call throws NullPointerException before anything
    // is sent.
    val request = SendTextReq(text = chatDb.text!!, receiver_id = chatDb.receiverId!!)
    val flowable = FlowableFactory.getFlowable("/v2/chat/text", request, null)
    return SKHttpServiceExecutor.execute(flowable)
}
