package com.prinodex.commonservice.model.http.xplora.step

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * date is the report time in seconds since the epoch.
 */
data class StepCountReq(
    @SerializedName("step")
    val step: Int,
    @SerializedName("date")
    val date: Long
) : BaseRequest()
