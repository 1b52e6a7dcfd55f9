/*
 * Maps an approval response to the Approval model. Epoch-millisecond timestamps become Date,
 * nested reason responses become ApprovalReasonType, and the status text becomes an ApprovalStatus
 * constant.
 */
package run.flare.dash.app.data.converter

import java.util.Date

import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.ApprovalStatus
import run.flare.dash.app.data.remote.response.ApprovalReasonResponse
import run.flare.dash.app.data.remote.response.ApprovalResponse

object ApprovalConverter {
    fun toApprovalReasonType(response: ApprovalReasonResponse): ApprovalReasonType {
        return ApprovalReasonType(
            response.id,
            response.name
        )
    }

    fun toApproval(response: ApprovalResponse): Approval {
        // Absent timestamps stay null, while present ones are converted to Long and read by Date
        // as milliseconds since the epoch.
        val startedAt = response.started_at?.let { Date(it.toLong()) }
        val finishedAt = response.finished_at?.let { Date(it.toLong()) }
        var startApprovalReason: ApprovalReasonType? = null
        response.start_approval_reason?.let {
            startApprovalReason = toApprovalReasonType(it)
        }

        var finishApprovalReason: ApprovalReasonType? = null
        response.finish_approval_reason?.let {
            finishApprovalReason = toApprovalReasonType(it)
        }

        // The status is upper-cased before valueOf, so "pending" is looked up as PENDING, and text
        // that matches no constant throws IllegalArgumentException.
        return Approval(
            response.id,
            response.timesheet_id,
            startApprovalReason,
            response.start_approval_reason_detail,
            finishApprovalReason,
            response.finish_approval_reason_detail,
            ApprovalStatus.valueOf(response.status.toUpperCase()),
            response.date,
            startedAt,
            finishedAt
        )
    }
}
