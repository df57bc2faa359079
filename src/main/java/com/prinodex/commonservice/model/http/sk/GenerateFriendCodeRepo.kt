/*
 * Response that returns a generated friend code alongside the base status fields.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GenerateFriendCodeRepo(
    @SerializedName("code") val code: String
) : BaseResponse<GenerateFriendCodeRepo>()
