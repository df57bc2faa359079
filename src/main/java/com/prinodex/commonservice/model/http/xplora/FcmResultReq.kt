/*
 * Gson request body whose result defaults to 0 and reason to null; both are var, so callers can
 * set them after construction.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class FcmResultReq(
    @SerializedName("result")
    var result: Int = 0,
    @SerializedName("reason")
    var reason: FcmResultReqReason? = null) : BaseRequest()
