/*
 * Request body reporting the firmware version string under the "version" key.
 */
package com.prinodex.commonservice.model.http.xplora.etc

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class FirmwareVersionReq(
    @SerializedName("version")
    val version: String
) : BaseRequest()
