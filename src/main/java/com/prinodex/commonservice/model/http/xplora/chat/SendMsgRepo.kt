package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * The id the server gave the sent message.
 */
data class SendMsgRepo(
    @SerializedName("msgId")
    val msgId: String? = null
) : BaseResponse<SendMsgRepo>()
