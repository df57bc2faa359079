/*
 * Request body sending an uploaded photo, by its fid, to receiver_id.
 */
package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SendPhotoReq(
    @SerializedName("fid")
    val fid: String,
    @SerializedName("receiver_id")
    val receiver_id: String
) : BaseRequest()
