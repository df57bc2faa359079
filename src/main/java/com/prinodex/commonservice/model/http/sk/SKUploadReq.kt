/*
 * Upload request pairing a fileType string with an OkHttp multipart file part, both fixed at
 * construction.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest
import okhttp3.MultipartBody

data class SKUploadReq(
    @SerializedName("fileType")
    val fileType: String,
    @SerializedName("file")
    val file: MultipartBody.Part,
) : BaseRequest()
