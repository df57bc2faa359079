package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * Asks for the messages after lastMsgId; null asks for all that are kept.
 */
data class MsgListReq(
    @SerializedName("lastMsgId")
    val lastMsgId: String? = null
) : BaseRequest()
