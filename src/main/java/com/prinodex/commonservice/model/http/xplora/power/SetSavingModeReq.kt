/*
 * Request body setting the power-saving mode code under the "mode" key.
 */
package com.prinodex.commonservice.model.http.xplora.power

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SetSavingModeReq(
    @SerializedName("mode")
    val mode: Int
) : BaseRequest()
