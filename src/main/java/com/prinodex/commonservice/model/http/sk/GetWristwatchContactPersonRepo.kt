/*
 * Response model: Gson reads the "persons" JSON array into a mutable list of Person entries.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetWristwatchContactPersonRepo(
    @SerializedName("persons")
    val persons: ArrayList<Person>
) : BaseResponse<GetWristwatchContactPersonRepo>()
