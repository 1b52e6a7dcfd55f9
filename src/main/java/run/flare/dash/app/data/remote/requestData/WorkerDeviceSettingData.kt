/*
 * Captures device power-saving, battery optimization, location permission and connectivity state
 * as mutable request data; record_id and background location permission may be null.
 */
package run.flare.dash.app.data.remote.requestData

data class WorkerDeviceSettingData(
    var record_id: Int?,
    var is_deviceIdle_mode: Boolean,
    var is_power_save_mode: Boolean,
    var is_ignoring_battery_optimizations: Boolean,
    var is_location_permission: Boolean,
    var is_background_location_permission: Boolean?,
    var is_device_location_enabled: Boolean,
    var connectivity_status: String,
)
