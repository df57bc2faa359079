/*
 * Data record for one entry of GetWristwatchContactPersonRepo.persons, with each property bound to
 * its same-named JSON key.
 */
package com.prinodex.commonservice.model.http.sk

import com.google.gson.annotations.SerializedName

/**
 * Gson can leave these non-null properties null when a key is absent from the JSON.
 */
data class Person (
    @SerializedName("ctid")
    val ctid: Int,
    @SerializedName("refId")
    val refId: String,
    @SerializedName("type")
    val type: Int,
    @SerializedName("phoneNumber")
    val phoneNumber: String,
    @SerializedName("areaCode")
    val areaCode: String,
    @SerializedName("avatar")
    val avatar: String,
    @SerializedName("appellation")
    val appellation: String,
    @SerializedName("role")
    val role: Int,
)
