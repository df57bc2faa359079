package com.prinodex.commonservice.model.http.xplora.file

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * Holds the fid the server gave the uploaded file.
 */
data class UploadRepo(
    @SerializedName("fid")
    val fid: String
) : BaseResponse<UploadRepo>()
