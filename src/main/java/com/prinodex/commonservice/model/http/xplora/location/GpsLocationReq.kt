/*
 * Carries one location fix as a Gson-serialized request body built on BaseRequest, with the JSON
 * keys fixed by the SerializedName annotations rather than by the Kotlin property names.
 */
package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * Only lat, lng, rad and tm must be given at construction. The eleven nullable var fields default
 * to null and can be filled in afterwards, for example address, battery or step data added to an
 * existing instance.
 */
data class GpsLocationReq(
    @SerializedName("lat")
    val lat: String,
    @SerializedName("lng")
    val lng: String,
    @SerializedName("rad")
    val rad: String,
    @SerializedName("tm")
    val tm: Long,
    @SerializedName("countryCode")
    var countryCode: String? = null,
    @SerializedName("province")
    var province: String? = null,
    @SerializedName("city")
    var city: String? = null,
    @SerializedName("addr1")
    var addr1: String? = null,
    @SerializedName("addr2")
    var addr2: String? = null,
    @SerializedName("poi")
    var poi: String? = null,
    @SerializedName("battery")
    var battery: String? = null,
    @SerializedName("isCharging")
    var isCharging: Boolean? = null,
    @SerializedName("step")
    var step: Int? = null,
    @SerializedName("distance")
    var distance: String? = null,
    @SerializedName("cause")
    var cause: Int? = null,
) : BaseRequest()
