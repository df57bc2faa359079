/*
 * Request body sending a text chat message to receiver_id; the keys match the property names.
 */
package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SendTextReq(
    @SerializedName("text")
    val text: String,
    @SerializedName("receiver_id")
    val receiver_id: String
) : BaseRequest()
