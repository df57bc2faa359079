package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * 腕表是否已经与手机绑定，如果绑定则带有cid
 * @param isBind 是否已完成绑定 boolean
 * @param cid cid
 * @param accessToken accessToken
 */
data class DeviceWristwatchBindingRepo(
    @SerializedName("isBind") val isBind: Boolean,
    @SerializedName("cid") val cid: String?,
    @SerializedName("accessToken") val accessToken: String?
) : BaseResponse<DeviceWristwatchBindingRepo>()
