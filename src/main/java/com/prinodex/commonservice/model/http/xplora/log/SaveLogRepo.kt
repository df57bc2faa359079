/*
 * Response holding the id the server gave a saved log; id is null when the body omits it.
 */
package com.prinodex.commonservice.model.http.xplora.log

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class SaveLogRepo(
    @SerializedName("id")
    val id: String? = null
) : BaseResponse<SaveLogRepo>()
