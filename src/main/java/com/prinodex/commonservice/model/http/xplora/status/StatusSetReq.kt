/*
 * Request body setting a status code under the "status" key.
 */
package com.prinodex.commonservice.model.http.xplora.status

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class StatusSetReq(
    @SerializedName("status")
    val status: Int
) : BaseRequest()
