/*
 * Gson request body with required caller, callee, start, end and type, where start and end are
 * held as Long values.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName
import com.prinodex.commonservice.model.http.BaseRequest

/**
 * With Gson's default settings, a voip left at null is omitted from the serialized JSON.
 */
data class CallLogReq(
    @SerializedName("caller")
    val caller: String,
    @SerializedName("callee")
    val callee: String,
    @SerializedName("start")
    val start: Long,
    @SerializedName("end")
    val end: Long,
    @SerializedName("type")
    val type: Int,
    @SerializedName("voip")
    var voip: Boolean? = null
) : BaseRequest()
