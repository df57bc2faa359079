/*
 * Receives sensor callbacks and passes step-counter readings to the database, while other sensor
 * types are only logged.
 */
package com.prinodex.commonservice.modules.service.sensor

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import com.prinodex.commonservice.modules.database.DatabaseManager
import com.prinodex.commonservice.utils.Logger

object SensorListener : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
        val sensorType = event.sensor.type
        // Step counter events carry the running total since reboot as a float in values[0], and
        // toInt drops any fraction, so 1234.0 becomes 1234.
        val step: Int = event.values[0].toInt()

        Logger.d(TAG, "onSensorChanged. step: $step")

        if (sensorType == Sensor.TYPE_STEP_COUNTER) {
            DatabaseManager.updateStep(step)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
        Logger.d(TAG, "onAccuracyChanged. accuracy: $accuracy")
    }

    private const val TAG = "SensorListener"
}
