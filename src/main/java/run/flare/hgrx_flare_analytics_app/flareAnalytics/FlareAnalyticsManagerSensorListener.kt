package run.flare.hgrx_flare_analytics_app.flareAnalytics

import android.hardware.SensorEvent

import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationResult

import java.util.ArrayList

/**
 * Each sensor method gets the raw framework SensorEvent. Android reuses these objects, so copy values out
 * before returning if they must be kept.
 */
interface FlareAnalyticsManagerSensorListener {

    fun notifyDetectedActivityList(detectedActivityList: ArrayList<DetectedActivity>)

    fun notifyAccelerometer(sensorEvent: SensorEvent)

    fun notifyGyroscope(sensorEvent: SensorEvent)

    fun notifyGravity(sensorEvent: SensorEvent)

    fun notifyLight(sensorEvent: SensorEvent)

    fun notifyRotationVector(sensorEvent: SensorEvent)

    fun notifyProximity(sensorEvent: SensorEvent)

    fun notifyPressure(sensorEvent: SensorEvent)

    fun notifyOrientation(sensorEvent: SensorEvent)

    fun notifyRelativeHumidity(sensorEvent: SensorEvent)

    fun notifyAmbientTemperature(sensorEvent: SensorEvent)

    fun notifyLinearAcceleration(sensorEvent: SensorEvent)

    fun notifyMagneticField(sensorEvent: SensorEvent)

    /**
     * A LocationResult may hold several location fixes, not just the latest.
     */
    fun notifyLocation(locationResult: LocationResult)
}
