/*
 * Posts an emoji chat message to the emoji endpoint, built from the entity's emoji id and receiver
 * id, and returns the executor's response.
 */
package com.prinodex.commonservice.modules

import com.prinodex.commonservice.model.database.ChatDbDbEntity
import com.prinodex.commonservice.model.http.BaseResponse
import com.prinodex.commonservice.model.http.xplora.chat.SendEmojiReq
import com.prinodex.commonservice.modules.http.FlowableFactory
import com.prinodex.commonservice.modules.http.sk.SKHttpServiceExecutor

suspend fun sendEmojiMessage(chatDb: ChatDbDbEntity): BaseResponse<*> {
    // If the emoji id or the receiver id is null, the !! operator throws NullPointerException
    // before any request is made.
    val request = SendEmojiReq(emoji_id = chatDb.emojiId!!, receiver_id = chatDb.receiverId!!)
    val flowable = FlowableFactory.getFlowable("/v2/chat/emoji", request, null)
    return SKHttpServiceExecutor.execute(flowable)
}
