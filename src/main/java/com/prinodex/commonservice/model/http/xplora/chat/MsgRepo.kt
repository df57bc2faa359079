package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * The fetched message sits under "data", beside the inherited ck status fields.
 */
data class MsgRepo(
    @SerializedName("data")
    val data: MsgData? = null
) : BaseResponse<MsgRepo>()
