/*
 * Request body carrying the SIM card's ICCID under the "iccid" key.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class UploadIccidReq(
    @SerializedName("iccid")
    val iccid: String
) : BaseRequest()
