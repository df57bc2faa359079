/*
 * Batches several CombainPositionReq entries into one request body, which Gson serializes under
 * the "list" key.
 */
package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

import java.util.ArrayList

data class MultiPositionReq(
    @SerializedName("list")
    val list: ArrayList<CombainPositionReq>,
) : BaseRequest()
