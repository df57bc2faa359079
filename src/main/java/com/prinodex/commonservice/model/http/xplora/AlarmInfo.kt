/*
 * Gson model that reads min as an Int and status as a Boolean, and the other keys as strings.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName

data class AlarmInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("week")
    val week: String,
    @SerializedName("min")
    val min: Int,
    @SerializedName("status")
    val status: Boolean
)
