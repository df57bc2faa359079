/*
 * Describes one Wi-Fi access point for Gson. ssid has no annotation, so Gson uses the property
 * name as its key.
 */
package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName

data class WifiAPs(
    @SerializedName("macAddr")
    val macAddr: String,
    @SerializedName("age")
    val age: Long? = null,
    @SerializedName("channel")
    val channel: Int? = null,
    @SerializedName("noise")
    val noise: Int? = null,
    @SerializedName("strength")
    val strength: Int? = null,
    val ssid :String? = null
){
    // Formats as "mac,strength,ssid,age"; the ssid slot is always left empty.
    fun toMacs():String{
        val ssid = ""
        // A null strength or age is written as the text null: mac "aa", strength -60 and age null
        // give "aa,-60,,null".
        return "${macAddr},${strength},${ssid},${age}"
    }
}
