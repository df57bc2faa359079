/*
 * A response model whose string list Gson fills from the "list" key; it passes its own type to
 * BaseResponse.
 */
package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

import java.util.ArrayList

data class MultiPositionRepo(
    @SerializedName("list")
    val list: ArrayList<String>
) : BaseResponse<MultiPositionRepo>()
