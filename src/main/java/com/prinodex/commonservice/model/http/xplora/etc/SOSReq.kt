/*
 * Request body sending an SOS status code under "status".
 */
package com.prinodex.commonservice.model.http.xplora.etc

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class SOSReq(
    @SerializedName("status")
    val status: Int
) : BaseRequest()
