package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * The API key and secret the server gives the watch for the signed calls after init.
 */
data class InitRepo(
    @SerializedName("apiKey")
    val apiKey: String? = null,
    @SerializedName("apiSecret")
    val apiSecret: String? = null
) : BaseResponse<InitRepo>()
