/*
 * Request body naming the chat message to delete by its msgId.
 */
package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class DeleteMsgReq(
    @SerializedName("msgId")
    val msgId: String
) : BaseRequest()
