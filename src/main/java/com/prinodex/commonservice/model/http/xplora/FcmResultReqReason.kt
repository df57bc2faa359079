package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName

/**
 * Why a push could not be handled.
 */
data class FcmResultReqReason(
    @SerializedName("code")
    val code: Int? = null,
    @SerializedName("message")
    val message: String? = null
)
