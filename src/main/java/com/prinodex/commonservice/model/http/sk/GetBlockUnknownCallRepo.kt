/*
 * Response carrying one boolean, isEnable, plus the base status fields from the server.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetBlockUnknownCallRepo(
    @SerializedName("isEnable") val isEnable: Boolean
) : BaseResponse<GetBlockUnknownCallRepo>()
