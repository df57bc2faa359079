/*
 * One alarm entry as the server returns it, with every field, including time, repeats and status,
 * declared as a non-null string.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName

data class AlarmClock(
    @SerializedName("cid") val cid: String,
    @SerializedName("label") val label: String,
    @SerializedName("repeats") val repeats: String,
    @SerializedName("time") val time: String,
    @SerializedName("onceTime") val onceTime: String,
    @SerializedName("id") val id: String,
    @SerializedName("status") val status: String,
)
