package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

import java.util.ArrayList

/**
 * One position of a batch: a GPS fix (isGps, lat, lng, rad) or a cell/Wi-Fi reading (radioType,
 * cellTowers, wifiAPs). The other fields are those of GpsLocationReq.
 */
data class CombainPositionReq(
    @SerializedName("isGps")
    val isGps: Boolean,
    @SerializedName("lat")
    val lat: String?,
    @SerializedName("lng")
    val lng: String?,
    @SerializedName("rad")
    val rad: String?,
    @SerializedName("radioType")
    val radioType: String?,
    @SerializedName("cellTowers")
    val cellTowers: ArrayList<CellTowers>?,
    @SerializedName("wifiAPs")
    val wifiAPs: ArrayList<WifiAPs>?,
    @SerializedName("tm")
    val tm: Long,
    @SerializedName("countryCode")
    val countryCode: String?,
    @SerializedName("province")
    val province: String?,
    @SerializedName("city")
    val city: String?,
    @SerializedName("addr1")
    val addr1: String?,
    @SerializedName("addr2")
    val addr2: String?,
    @SerializedName("poi")
    val poi: String?,
    @SerializedName("battery")
    val battery: String?,
    @SerializedName("isCharging")
    val isCharging: Boolean?,
    @SerializedName("step")
    val step: Int?,
    @SerializedName("distance")
    val distance: String?,
    @SerializedName("cause")
    val cause: Int,
) : BaseRequest()
