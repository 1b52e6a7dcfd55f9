/*
 * Moshi maps the JSON key approvals to a list of ApprovalResponse.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class ApprovalListExtractResponse(
    @field:Json(name = "approvals") val approvals: List<ApprovalResponse>,
)
