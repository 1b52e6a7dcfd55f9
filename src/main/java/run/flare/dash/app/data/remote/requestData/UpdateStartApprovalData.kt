/*
 * Carries a required start reason id, with optional detail and start time.
 */
package run.flare.dash.app.data.remote.requestData

data class UpdateStartApprovalData(
    var start_approval_reason_id: Int,
    var start_approval_reason_detail: String?,
    var started_at:Long?
)
