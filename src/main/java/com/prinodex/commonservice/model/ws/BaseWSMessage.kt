/*
 * Generic envelope holding message type, ids, send time and an optional typed content payload.
 */
package com.prinodex.commonservice.model.ws

open class BaseWSMessage<T>(
    var msgType: Int = 0,
    var ackId: Long = 0,
    var msgId: Int = 0,
    var recvId: String = "",
    var sendId: String = "",
    var sendTime: Long = 0,
    var content: T? = null,
)
