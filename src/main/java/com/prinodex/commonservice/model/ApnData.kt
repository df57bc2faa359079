package com.prinodex.commonservice.model

/**
 * One APN as the telephony carriers table takes it; numeric is mcc + mnc.
 */
class ApnData {
    var name: String = ""
    var apn: String = ""
    var mcc: String = ""
    var mnc: String = ""
    var type: String = ""
    var user: String = ""
    var password: String = ""
    var proxy: String = ""
    var port: String = ""
    var mmsc: String = ""
    var mmsProxy: String = ""
    var mmsPort: String = ""
    var authType: Int = -1
    var protocol: String = ""

    val numeric: String
        get() = mcc + mnc

    // Field order of the decrypted SMS text: name|apn|mcc|mnc|type|user|password|proxy|port|mmsc|mmsProxy|mmsPort|authType|protocol
    fun toApnData(fields: List<String>): ApnData? {
        val f = fields.map { it.trim() }
        // The first four fields are needed; missing trailing fields keep their defaults.
        if (f.size < 4 || f[0].isEmpty() || f[1].isEmpty() || f[2].isEmpty() || f[3].isEmpty()) {
            return null
        }
        name = f[0]
        apn = f[1]
        mcc = f[2]
        mnc = f[3]
        type = f.getOrElse(4) { "" }
        user = f.getOrElse(5) { "" }
        password = f.getOrElse(6) { "" }
        proxy = f.getOrElse(7) { "" }
        port = f.getOrElse(8) { "" }
        mmsc = f.getOrElse(9) { "" }
        mmsProxy = f.getOrElse(10) { "" }
        mmsPort = f.getOrElse(11) { "" }
        authType = f.getOrNull(12)?.toIntOrNull() ?: -1
        protocol = f.getOrElse(13) { "" }
        return this
    }

    override fun toString(): String {
        return "ApnData(name=$name, apn=$apn, numeric=$numeric, type=$type, proxy=$proxy, port=$port, authType=$authType, protocol=$protocol)"
    }
}
