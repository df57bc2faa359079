package com.prinodex.commonservice.model.http.xplora.content

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * One downloadable content item; size is in bytes, as text.
 */
data class GetContentRepo(
    @SerializedName("cid")
    val cid: String? = null,
    @SerializedName("title")
    val title: String? = null,
    @SerializedName("contentType")
    val contentType: String? = null,
    @SerializedName("size")
    val size: String? = null,
    @SerializedName("url")
    val url: String? = null
) : BaseResponse<GetContentRepo>()
