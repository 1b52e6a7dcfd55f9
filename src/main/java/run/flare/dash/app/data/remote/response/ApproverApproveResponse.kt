package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * approved must always arrive; approver may be null, for example when the passcode is rejected.
 */
data class ApproverApproveResponse(
    @field:Json(name = "approved")
    val approved: Boolean,
    @field:Json(name = "approver")
    val approver: ApproverResponse?,
)
