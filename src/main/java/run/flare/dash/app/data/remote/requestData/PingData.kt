/*
 * Holds one ping record as a plain data class: type and timestamp, location and speed, battery and
 * charging state, byte counters, storage sizes, permission and power flags, and device, sensor and
 * connectivity descriptions.
 */
package run.flare.dash.app.data.remote.requestData

import java.util.Date

/**
 * Every property is a var, so a record can be changed after it is built. Only longitude, latitude,
 * speed and isBackgroundLocationPermission accept null, and all other values must be supplied.
 * Equality, hashCode, copy and toString come from the data class and cover every field.
 */
data class PingData(
    var type:                           String,
    var actioned_at:                    Long,
    var longitude:                      Double?,
    var latitude:                       Double?,
    var speed:                          Double?,
    var battery_level:                  String,
    var startLocationServiceData:       Date,
    var transmitted_bytes:              Long,
    var received_bytes:                 Long,
    var isCharging:                     Boolean,
    var usbCharge:                      Boolean,
    var acCharge:                       Boolean,
    var isDeviceIdleMode:               Boolean,
    var isInteractive:                  Boolean,
    var isPowerSaveMode:                Boolean,
    var isIgnoringBatteryOptimizations: Boolean,
    var internalTotalSize:              Long,
    var internalAvailableSize:          Long,
    var appVersion:                     String,
    var isBackgroundLocationPermission: Boolean?,
    var isLocationPermission:           Boolean,
    var isDeviceLocationEnable:         Boolean,
    var deviceInformation:              String,
    var isRunningFlareAnalytics:        Boolean,
    var connectivityStatus:             String,
    var hasLinearAccelerationSensor:    Boolean,
    var hasRotationVectorSensor:        Boolean,
    var sensorInformation:              String
)
