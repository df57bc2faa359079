/*
 * Request body sending text as an SMS to phone_number; the keys match the property names.
 */
package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SendSmsReq(
    @SerializedName("text")
    val text: String,
    @SerializedName("phone_number")
    val phone_number: String
) : BaseRequest()
