/*
 * Holds the "leave_types" list; @field: places the Json name on the backing field.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class LeaveTypeListExtractResponse(
    @field:Json(name = "leave_types") val leaveTypes: List<LeaveTypeResponse>
)
