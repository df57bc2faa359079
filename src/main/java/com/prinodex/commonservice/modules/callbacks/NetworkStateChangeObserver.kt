package com.prinodex.commonservice.modules.callbacks

import com.prinodex.commonservice.model.NetworkType

/**
 * Observer of the network state: connected with a type, or disconnected.
 */
interface NetworkStateChangeObserver {
    fun onNetConnected(networkType: NetworkType)

    fun onNetDisconnected()
}
