/*
 * Moshi reads the approval_reasons JSON array into a list of ApprovalReasonResponse entries.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class ApprovalReasonExtractResponse(
    @field:Json(name = "approval_reasons") val approval_reasons: List<ApprovalReasonResponse>,
)
