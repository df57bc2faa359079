package com.prinodex.commonservice.model.http.xplora.status

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * status tells whether the watch is activated.
 */
data class StatusInfoReq(
    @SerializedName("status")
    val status: Boolean
) : BaseRequest()
