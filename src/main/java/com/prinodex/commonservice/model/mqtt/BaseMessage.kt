package com.prinodex.commonservice.model.mqtt

import com.google.gson.annotations.SerializedName

/**
 * A push message. data has its own type, so it stays readable through BaseMessage<*>.
 */
open class BaseMessage<T>(
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("data")
    var data: PushData? = null,
    @SerializedName("content")
    var content: T? = null,
)
