/*
 * Response with a status code; status reads 0 when the body omits it.
 */
package com.prinodex.commonservice.model.http.xplora.status

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class StatusGetRepo(
    @SerializedName("status")
    val status: Int = 0
) : BaseResponse<StatusGetRepo>()
