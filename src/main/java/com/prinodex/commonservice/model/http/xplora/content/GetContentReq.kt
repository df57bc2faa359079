/*
 * Request body asking for one content item by its cid.
 */
package com.prinodex.commonservice.model.http.xplora.content

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class GetContentReq(
    @SerializedName("cid")
    val cid: String
) : BaseRequest()
