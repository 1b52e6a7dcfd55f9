/*
 * Pairs a device UUID with its FCM token as mutable request data.
 */
package run.flare.dash.app.data.remote.requestData

data class WorkerDeviceData(
    var device_uuid: String,
    var fcm_token: String,
)
