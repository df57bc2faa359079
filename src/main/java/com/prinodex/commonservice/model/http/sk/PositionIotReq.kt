/*
 * Request model whose fields start at defaults: accesstype and ticket empty, cdma "0", and the
 * nullable rest null until set.
 */
package com.prinodex.commonservice.model.http.sk

import com.prinodex.commonservice.model.http.BaseRequest

/**
 * traceId is read-only, so it keeps "1" unless passed at construction.
 */
data class PositionIotReq (
    var accesstype: String = "",
    var ticket:String = "",
    val traceId: String = "1",
    var cdma: String = "0",
    var network: String? = null,
    var bts: String? = null,
    var nearbts: String? = null,
    var mmac: String? = null,
    var macs: String? = null,
    var lat: String? = null,
    var lon: String? = null,
    var radius: Int? = null,
): BaseRequest()
