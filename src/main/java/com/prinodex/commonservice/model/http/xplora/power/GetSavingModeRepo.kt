/*
 * Response with the power-saving mode code; mode reads 0 when the body omits it.
 */
package com.prinodex.commonservice.model.http.xplora.power

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetSavingModeRepo(
    @SerializedName("mode")
    val mode: Int = 0
) : BaseResponse<GetSavingModeRepo>()
