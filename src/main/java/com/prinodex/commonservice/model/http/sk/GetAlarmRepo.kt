/*
 * Response holding the list of AlarmClock entries read from the alarmClocks JSON array.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

data class GetAlarmRepo(
    @SerializedName("alarmClocks") val alarmClocks: List<AlarmClock>,
) : BaseResponse<GetAlarmRepo>()
