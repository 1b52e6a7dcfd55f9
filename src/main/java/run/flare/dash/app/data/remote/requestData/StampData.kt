/*
 * Carries a stamp's time, approval passcode, and optional coordinates and odometer distance.
 */
package run.flare.dash.app.data.remote.requestData

data class StampData(
    var stamp_time: Long,
    var longitude: Double?,
    var latitude: Double?,
    var approval_passcode: String,
    var odometer_distance: Int?
)
