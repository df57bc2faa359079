/*
 * Response with an XCoin count; count reads 0 when the body omits it.
 */
package com.prinodex.commonservice.model.http.xplora.etc

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetXCoinRepo(
    @SerializedName("count")
    val count: Int = 0
) : BaseResponse<GetXCoinRepo>()
