/*
 * Request body for finishing an approval: an optional reason id and detail, a date, a finish time
 * and coordinates.
 */
package run.flare.dash.app.data.remote.requestData

data class FinishApprovalData(
    var finish_approval_reason_id: Int?,
    var finish_approval_reason_detail: String?,
    var date: String?,
    var finished_at: Long?,
    var longitude: Double?,
    var latitude: Double?
)
