/*
 * Moshi parses one approval record in which id, status and date are required. The timesheet link,
 * the start and finish reasons with their free-text details, and the start and finish times may be
 * null, and the times are read as Double values.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class ApprovalResponse(
    @field:Json(name = "id") val id: Int,
    @field:Json(name = "timesheet_id") val timesheet_id: Int?,
    @field:Json(name = "start_approval_reason") val start_approval_reason: ApprovalReasonResponse?,
    @field:Json(name = "start_approval_reason_detail") val start_approval_reason_detail: String?,
    @field:Json(name = "finish_approval_reason") val finish_approval_reason: ApprovalReasonResponse?,
    @field:Json(name = "finish_approval_reason_detail") val finish_approval_reason_detail: String?,
    @field:Json(name = "status") val status: String,
    @field:Json(name = "date") val date: String,
    @field:Json(name = "started_at") val started_at: Double?,
    @field:Json(name = "finished_at") val finished_at: Double?,
)
