/*
 * Request body that sends a friend code under the JSON key code.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class AddFriendReq(
    @SerializedName("code") val code: String
) : BaseRequest()
