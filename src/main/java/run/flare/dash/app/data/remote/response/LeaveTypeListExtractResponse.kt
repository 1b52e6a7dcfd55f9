package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * The JSON key leave_types is read into the property named leaves.
 */
data class LeaveTypeListExtractResponse(
    @field:Json(name = "leave_types") val leaves: List<LeaveTypeResponse>
)
