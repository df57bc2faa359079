package com.prinodex.commonservice.modules.service.position

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.model.http.xplora.location.GpsLocationReq
import com.prinodex.commonservice.utils.Logger

import kotlinx.coroutines.delay

object GpsManager {
    private const val TAG = "GpsManager"

    /**
     * How long a fix is waited for: inside Position's 60 s (once) and 24 s (tracking) timeouts,
     * leaving time for a cell or Wi-Fi report when none comes.
     */
    private const val ONCE_WAIT_MS = 45_000L
    private const val TRACKING_WAIT_MS = 12_000L
    private const val POLL_MS = 500L

    @Volatile
    private var fix: Location? = null

    private val listener = LocationListener { fix = it }

    private val locationManager: LocationManager
        get() = BaseApplication.globalContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Starts GPS updates; any earlier fix is dropped.
     */
    @SuppressLint("MissingPermission")
    fun initGps(mode: Int) {
        Logger.d(TAG, "initGps mode: $mode")
        fix = null
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, listener, Looper.getMainLooper())
        }
    }

    fun stopGps() {
        Logger.d(TAG, "stopGps")
        locationManager.removeUpdates(listener)
        fix = null
    }

    /**
     * Waits for a GPS fix up to the mode's time; null when GPS is off or no fix came. tm is in
     * seconds and rad the accuracy in whole metres.
     */
    suspend fun getGpsLocationInfo(mode: Int): GpsLocationReq? {
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) return null
        val wait = if (mode == Position.MODE_ONCE) ONCE_WAIT_MS else TRACKING_WAIT_MS
        var waited = 0L
        while (fix == null && waited < wait) {
            delay(POLL_MS)
            waited += POLL_MS
        }
        val location = fix ?: return null
        Logger.d(TAG, "fix after $waited ms")
        return GpsLocationReq(
            location.latitude.toString(),
            location.longitude.toString(),
            location.accuracy.toInt().toString(),
            location.time / 1000
        )
    }
}
