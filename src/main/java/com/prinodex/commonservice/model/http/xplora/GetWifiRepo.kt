/*
 * Response with a Wi-Fi network's ssid and password; either is null when the body omits it.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetWifiRepo(
    @SerializedName("ssid")
    val ssid: String? = null,
    @SerializedName("password")
    val password: String? = null
) : BaseResponse<GetWifiRepo>()
