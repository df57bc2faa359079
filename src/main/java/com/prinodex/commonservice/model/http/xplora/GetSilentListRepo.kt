package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

import java.util.ArrayList

/**
 * Silent periods; start and end are minutes of the day, week the days they repeat on.
 */
data class GetSilentListRepo(
    @SerializedName("list")
    val list: ArrayList<Silent>? = null
) : BaseResponse<GetSilentListRepo>() {
    data class Silent(
        @SerializedName("id")
        val id: String,
        @SerializedName("start")
        val start: Int,
        @SerializedName("end")
        val end: Int,
        @SerializedName("week")
        val week: String,
        @SerializedName("status")
        val status: Boolean
    )
}
