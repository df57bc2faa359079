package com.prinodex.commonservice.model

import com.google.gson.annotations.SerializedName

/**
 * One part of an APN SMS: id groups the parts, pkg is "current/total", data the encrypted piece.
 */
data class ApnSms(
    @SerializedName("id")
    val id: String,
    @SerializedName("pkg")
    val pkg: String,
    @SerializedName("data")
    val data: String
)
