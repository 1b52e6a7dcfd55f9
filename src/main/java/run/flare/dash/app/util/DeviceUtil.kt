/*
 * Queries the system sensor service. One method builds a header line followed by a numbered,
 * newline-separated list of every sensor's name. The other two report whether the device has a
 * default linear-acceleration sensor or a default rotation-vector sensor.
 */
package run.flare.dash.app.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

import run.flare.dash.app.DomingerApplication

object DeviceUtil {
    fun getSensorDetail(): String {
        val manager = DomingerApplication.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val deviceSensors = manager.getSensorList(Sensor.TYPE_ALL)

        val listSensor = StringBuffer()
        listSensor.append("Sensor List:\n")
        // Numbering starts at 1, so two sensors give "1: name" and "2: name" lines after the
        // header.
        deviceSensors.forEachIndexed { idx, sensor ->
            listSensor.append(String.format("%s: %s\n", idx + 1, sensor.name))
        }

        return listSensor.toString()
    }

    fun hasLinearAccelerationSensor(): Boolean {
        val manager = DomingerApplication.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return manager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null
    }

    fun hasRotationVectorSensor(): Boolean {
        val manager = DomingerApplication.instance.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        return manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
    }
}
