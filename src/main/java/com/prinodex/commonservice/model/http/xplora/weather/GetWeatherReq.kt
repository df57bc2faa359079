/*
 * Request body asking for the weather at a position; lat and lng are sent as text.
 */
package com.prinodex.commonservice.model.http.xplora.weather

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class GetWeatherReq(
    @SerializedName("lat")
    val lat: String,
    @SerializedName("lng")
    val lng: String
) : BaseRequest()
