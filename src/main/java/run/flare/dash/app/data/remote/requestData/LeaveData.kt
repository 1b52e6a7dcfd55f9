/*
 * Request body for a leave request: a leave type id and an optional date.
 */
package run.flare.dash.app.data.remote.requestData

data class LeaveData(
    var date: String?,
    var leave_type_id: Int
)
