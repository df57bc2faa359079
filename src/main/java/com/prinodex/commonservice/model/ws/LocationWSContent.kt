/*
 * Location payload: coordinates, radius, type, time, city and sender/receiver; it also inherits
 * every envelope field from BaseWSMessage.
 */
package com.prinodex.commonservice.model.ws

data class LocationWSContent(
    val cid: String,
    val lng: String,
    val lat: String,
    val radius: Int,
    val locaType: String,
    val positionTime: Long,
    val city: String,
    val cityId: String,
    val receiver: String,
    val sender: String,
) : BaseWSMessage<VideoCallWSContent>()
