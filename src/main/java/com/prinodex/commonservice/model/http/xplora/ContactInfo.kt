/*
 * Gson model whose eight JSON keys all map to immutable String properties of the same name.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName

/**
 * The properties are declared non-null, but Gson fills fields reflectively, so a key missing from
 * the JSON can still leave a property null.
 */
data class ContactInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("userId")
    val userId: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("profile")
    val profile: String,
    @SerializedName("phoneNumber")
    val phoneNumber: String,
    @SerializedName("countryPN")
    val countryPN: String,
    @SerializedName("sim")
    val sim: String,
    @SerializedName("type")
    val type: String
)
