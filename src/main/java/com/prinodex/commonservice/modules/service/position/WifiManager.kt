package com.prinodex.commonservice.modules.service.position

import android.content.Context
import android.os.SystemClock

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.http.xplora.location.WifiAPs

object WifiManager {

    /**
     * The access points of the last Wi-Fi scan; age is how long ago each was seen, in ms.
     */
    fun getWifiAps(): ArrayList<WifiAPs> {
        val wifiManager = BaseApplication.globalContext.getSystemService(Context.WIFI_SERVICE) as android.net.wifi.WifiManager
        val now = SystemClock.elapsedRealtime()
        val aps = ArrayList<WifiAPs>()
        wifiManager.scanResults?.forEach {
            aps.add(WifiAPs(it.BSSID, now - it.timestamp / 1000, strength = it.level, ssid = it.SSID))
        }
        return aps
    }
}
