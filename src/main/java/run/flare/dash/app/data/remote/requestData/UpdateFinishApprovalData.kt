/*
 * Carries a required finish reason id, with optional detail and finish time.
 */
package run.flare.dash.app.data.remote.requestData

data class UpdateFinishApprovalData(
    var finish_approval_reason_id: Int,
    var finish_approval_reason_detail: String?,
    var finished_at:Long?
)
