package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * secret is the IMEI secret the init call encrypts the H-IMEI header with.
 */
data class InitReq(
    @SerializedName("secret")
    val secret: String
) : BaseRequest()
