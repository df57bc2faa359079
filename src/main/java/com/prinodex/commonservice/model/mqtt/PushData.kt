package com.prinodex.commonservice.model.mqtt

import com.google.gson.annotations.SerializedName

/**
 * msgId names the chat message to fetch; xpPushId is sent back as the H-Push-ID header.
 */
data class PushData(
    @SerializedName("msgId")
    val msgId: String? = null,
    @SerializedName("xpPushId")
    val xpPushId: String? = null,
)
