/*
 * Request body sending a friend code under the "code" key.
 */
package com.prinodex.commonservice.model.http.xplora.friend

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

data class FriendCodeReq(
    @SerializedName("code")
    val code: String
) : BaseRequest()
