package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * pic_fid is the uploaded cover picture, video_fid the uploaded video.
 */
data class SendVideoReq(
    @SerializedName("pic_fid")
    val pic_fid: String,
    @SerializedName("video_fid")
    val video_fid: String,
    @SerializedName("dur")
    val dur: Int,
    @SerializedName("receiver_id")
    val receiver_id: String
) : BaseRequest()
