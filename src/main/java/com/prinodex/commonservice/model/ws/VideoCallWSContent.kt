/*
 * Video-call payload with account, dial value, receiver and sender.
 */
package com.prinodex.commonservice.model.ws

data class VideoCallWSContent(
    val accountId: String,
    val dial: Int,
    val receiver: String,
    val sender: String,
) : BaseWSMessage<VideoCallWSContent>()
