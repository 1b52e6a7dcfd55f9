/*
 * Holds an optional reason, date, start time and coordinates for a start approval.
 */
package run.flare.dash.app.data.remote.requestData

data class StartApprovalData(
    var start_approval_reason_id: Int?,
    var start_approval_reason_detail: String?,
    var date:String?,
    var started_at:Long?,
    var longitude: Double?,
    var latitude: Double?
)
