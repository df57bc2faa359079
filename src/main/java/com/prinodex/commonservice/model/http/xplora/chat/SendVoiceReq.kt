package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * dur is the voice length in seconds.
 */
data class SendVoiceReq(
    @SerializedName("fid")
    val fid: String,
    @SerializedName("dur")
    val dur: Int,
    @SerializedName("receiver_id")
    val receiver_id: String
) : BaseRequest()
