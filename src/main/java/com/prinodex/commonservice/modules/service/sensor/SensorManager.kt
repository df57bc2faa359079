/*
 * Wraps the system sensor service. initializeSensor stores the service in the shared sensorManager
 * field and returns the default sensor of the requested type. registerListener and removeListener
 * reuse that field, so initializeSensor must run first or their non-null assertions throw.
 */
package com.prinodex.commonservice.modules.service.sensor

import android.content.Context
import android.hardware.Sensor

import com.prinodex.commonservice.BaseApplication
import com.prinodex.commonservice.utils.Logger

object SensorManager {
    private var sensorManager: android.hardware.SensorManager? = null
    fun initializeSensor(type: Int): Sensor? {
        Logger.d(TAG, "initializeSensor")
        sensorManager = BaseApplication.globalContext.getSystemService(Context.SENSOR_SERVICE) as android.hardware.SensorManager
        assert(sensorManager != null)
        var sensor: Sensor? = null
        // Returns null when the device has no sensor of that type, and the register and remove
        // calls then skip the null sensor.
        if (sensorManager!!.getDefaultSensor(type) != null) {
            Logger.d(TAG, "getDefaultSensor")
            sensor = sensorManager!!.getDefaultSensor(type)
        } 
        return sensor
    }
    
    fun registerListener(sensor: Sensor?, sensorListener: SensorListener, rate: Int) {
        Logger.d(TAG, "registerListener")
        if (sensor != null) {
            Logger.d(TAG, "registerListener 11111")
            sensorManager!!.registerListener(sensorListener, sensor, rate)
        }
    }
    
    fun removeListener(sensor: Sensor?, sensorListener: SensorListener) {
        if (sensor != null) {
            sensorManager!!.unregisterListener(sensorListener, sensor)
        }
    }
    

    private const val TAG = "SensorManager"
}
