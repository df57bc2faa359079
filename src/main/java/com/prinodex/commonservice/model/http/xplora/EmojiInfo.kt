/*
 * Gson model that maps the JSON keys id, keyword and url onto immutable String properties.
 */
package com.prinodex.commonservice.model.http.xplora

import com.google.gson.annotations.SerializedName

data class EmojiInfo(
    @SerializedName("id")
    val id: String,
    @SerializedName("keyword")
    val keyword: String,
    @SerializedName("url")
    val url: String
)
