/*
 * Response holding a list of MsgData chat messages; list is null when the body has none.
 */
package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

import java.util.ArrayList

data class MsgListRepo(
    @SerializedName("list")
    val list: ArrayList<MsgData>? = null
) : BaseResponse<MsgListRepo>()
