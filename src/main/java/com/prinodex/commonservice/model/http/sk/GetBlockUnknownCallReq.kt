/*
 * Request body carrying a single cid string under the JSON key cid.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class GetBlockUnknownCallReq(
    @SerializedName("cid") val cid: String
) : BaseRequest()
