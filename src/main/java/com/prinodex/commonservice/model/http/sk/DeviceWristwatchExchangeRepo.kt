package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * 加密参数：ticket、密钥
 * @param ticket ticket
 * @param aseKey ASE 密钥
 * @param hc hc
 * @param activationTime activationTime
 */
data class DeviceWristwatchExchangeRepo(
    @SerializedName("ticket") val ticket: String,
    @SerializedName("aseKey") val aseKey: String,
    @SerializedName("hc") val hc: String,
    @SerializedName("activationTime") val activationTime: Long,
) : BaseResponse<DeviceWristwatchExchangeRepo>()
