package com.prinodex.commonservice.model

/**
 * Device identity and fixed values; BaseApplication fills the identity at start.
 */
object Config {
    /** Hardware code exchanged for the SK ticket. */
    var HC: String = ""
    var IMEI: String = ""
    var MODEL: String = ""
    const val INIT_KEY: String = "commonservice-init"
    const val INIT_SECRET: String = "commonservice-init-secret"
    /** Battery levels, highest first, at which the low-battery notification shows. */
    val LOW_BATTERY_NOTIFY_NODE = intArrayOf(20, 10, 5)
}
