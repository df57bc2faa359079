package com.prinodex.commonservice.model.http.xplora.log

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * fid is the uploaded log file.
 */
data class SaveLogReq(
    @SerializedName("fid")
    val fid: String
) : BaseRequest()
