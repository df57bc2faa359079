package com.prinodex.commonservice.model.http.xplora.chat

import com.google.gson.annotations.SerializedName

/**
 * One chat message as the server returns it. type and dur arrive as numbers or text and are kept
 * as text.
 */
data class MsgData(
    @SerializedName("msgId")
    val msgId: String? = null,
    @SerializedName("type")
    val type: String? = null,
    @SerializedName("sender")
    val senderUserId: String? = null,
    @SerializedName("receiver")
    val receiverId: String? = null,
    @SerializedName("text")
    val text: String? = null,
    @SerializedName("fid")
    val fid: String? = null,
    @SerializedName("dur")
    val dur: String? = null,
    @SerializedName("emoji_id")
    val emojiId: String? = null,
    @SerializedName("url")
    val url: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("time")
    val time: Long? = null,
)
