package com.prinodex.commonservice.model

/**
 * The ordinal is sent to the server as the temperature status, so the order is fixed.
 */
enum class HighTempStatus {
    OFF, DISABLE, SHUTDOWN
}
