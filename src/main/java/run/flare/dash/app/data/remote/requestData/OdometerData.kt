/*
 * Request body for an odometer entry: record id, type, distance and action time.
 */
package run.flare.dash.app.data.remote.requestData

data class OdometerData(
    var record_id: Int,
    var type: String,
    var distance: Int,
    var actioned_at: Long
)
