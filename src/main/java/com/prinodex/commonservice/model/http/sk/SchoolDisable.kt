/*
 * Gson model whose seven JSON keys, the time fields and status included, all map to immutable
 * String properties of the same name.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName

data class SchoolDisable(
    @SerializedName("cid")
    val cid: String,
    @SerializedName("label")
    val label: String,
    @SerializedName("repeats")
    val repeats: String,
    @SerializedName("time")
    val time: String,
    @SerializedName("onceTime")
    val onceTime: String,
    @SerializedName("id")
    val id: String,
    @SerializedName("status")
    val status: String
)
