package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

import java.util.ArrayList

/**
 * A position from cell towers, plus Wi-Fi access points when any were seen. radioType is e.g.
 * "gsm", "wcdma" or "lte".
 */
data class CellLocationReq(
    @SerializedName("radioType")
    val radioType: String?,
    @SerializedName("cellTowers")
    val cellTowers: ArrayList<CellTowers>?,
    @SerializedName("wifiAPs")
    val wifiAPs: ArrayList<WifiAPs>?,
    @SerializedName("tm")
    val tm: Long,
    @SerializedName("battery")
    var battery: String? = null,
    @SerializedName("isCharging")
    var isCharging: Boolean? = null,
    @SerializedName("step")
    var step: Int? = null,
) : BaseRequest()
