package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * Gson fills alarmClocks from the "schoolDisables" JSON key, not its own name.
 */
data class GetSchoolModeRepo(
    @SerializedName("schoolDisables")
    val alarmClocks: List<SchoolDisable>
) : BaseResponse<GetSchoolModeRepo>()
