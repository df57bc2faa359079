package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * level is the battery percent and temperature the battery temperature, both as text; tempStatus
 * is the HighTempStatus ordinal.
 */
data class PercentReq(
    @SerializedName("level")
    val level: String,
    @SerializedName("charging")
    val charging: Boolean,
    @SerializedName("temperature")
    val temperature: String,
    @SerializedName("tempStatus")
    val tempStatus: Int
) : BaseRequest()
