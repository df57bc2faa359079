/*
 * Network kinds; BaseApplication reports WIFI, MOBILE or UNKNOWN when a network connects.
 */
package com.prinodex.commonservice.model

enum class NetworkType {
    NETWORK_NO, NETWORK_UNKNOWN, NETWORK_WIFI, NETWORK_MOBILE
}
