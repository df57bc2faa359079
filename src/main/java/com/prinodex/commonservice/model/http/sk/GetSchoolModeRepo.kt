package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseResponse

/**
 * The school-mode periods, which Gson reads from the "schoolDisables" JSON key.
 */
data class GetSchoolModeRepo(
    @SerializedName("schoolDisables")
    val schoolDisables: List<SchoolDisable>
) : BaseResponse<GetSchoolModeRepo>()
