package com.prinodex.commonservice.model.http.xplora.location

import com.google.gson.annotations.SerializedName

/**
 * One cell the modem sees; id is the cell id, lac the location (or tracking) area code and signal
 * the strength in dBm. connected marks the serving cell.
 */
data class CellTowers(
    @SerializedName("cellId")
    val id: Int,
    @SerializedName("mcc")
    val mcc: Int,
    @SerializedName("mnc")
    val mnc: Int,
    @SerializedName("lac")
    val lac: Int,
    @SerializedName("signal")
    val signal: Int,
    @SerializedName("connected")
    val connected: Boolean? = null
) {
    // Formats as "mcc,mnc,lac,cid,signal", the bts text of a cell position report.
    fun toBts(): String {
        return "${mcc},${mnc},${lac},${id},${signal}"
    }
}
