package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * state uses the localState codes of the chat table.
 */
data class GetMsgStateRepo(
    @SerializedName("state")
    val state: String? = null
) : BaseResponse<GetMsgStateRepo>()
