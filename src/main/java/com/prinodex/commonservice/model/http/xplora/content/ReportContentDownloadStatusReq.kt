/*
 * Request body reporting a content item's download status as an integer code, keyed by cid.
 */
package com.prinodex.commonservice.model.http.xplora.content

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class ReportContentDownloadStatusReq(
    @SerializedName("cid")
    val cid: String,
    @SerializedName("status")
    val status: Int
) : BaseRequest()
