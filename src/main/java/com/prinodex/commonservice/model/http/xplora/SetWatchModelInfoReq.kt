/*
 * Request body carrying the watch's model name under the "model" key.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SetWatchModelInfoReq(
    @SerializedName("model")
    val model: String
) : BaseRequest()
