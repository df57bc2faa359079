/*
 * Wraps a single integer status as a Gson request body built on BaseRequest.
 */
package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class LocationTrackingStatusReq(
    @SerializedName("status")
    val status: Int,
) : BaseRequest()
