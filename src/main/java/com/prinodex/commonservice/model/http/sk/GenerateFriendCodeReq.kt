/*
 * Request body carrying a single ticket string under the JSON key ticket.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class GenerateFriendCodeReq(
    @SerializedName("ticket") val ticket: String
) : BaseRequest()
