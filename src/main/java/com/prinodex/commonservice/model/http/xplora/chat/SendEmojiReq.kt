/*
 * Request body sending emoji emoji_id to receiver_id; the JSON keys match the property names.
 */
package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SendEmojiReq(
    @SerializedName("emoji_id")
    val emoji_id: String,
    @SerializedName("receiver_id")
    val receiver_id: String
) : BaseRequest()
