/*
 * Response body of the alarm list; list stays null when the body has no "list" field.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

import java.util.ArrayList

data class GetAlarmListRepo(
    @SerializedName("list")
    val list: ArrayList<AlarmInfo>? = null
) : BaseResponse<GetAlarmListRepo>()
