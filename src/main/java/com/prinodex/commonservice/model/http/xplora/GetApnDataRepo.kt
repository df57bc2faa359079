package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * data is the encrypted APN text, as an APN SMS carries it.
 */
data class GetApnDataRepo(
    @SerializedName("data")
    val data: String? = null
) : BaseResponse<GetApnDataRepo>()
