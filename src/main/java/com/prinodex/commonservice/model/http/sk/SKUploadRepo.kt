/*
 * Upload response model; Gson reads the returned "fid" JSON key into fid.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class SKUploadRepo(
    @SerializedName("fid")
    val fid: String
) : BaseResponse<SKUploadRepo>()
