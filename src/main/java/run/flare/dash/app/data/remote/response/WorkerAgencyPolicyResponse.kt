/*
 * Moshi decodes three agency policy settings as strings, each one nullable, so a JSON null leaves
 * that setting null.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class WorkerAgencyPolicyResponse(
    @field:Json(name = "distance_source") val distance_source: String?,
    @field:Json(name = "worker_editing_timesheet") val worker_editing_timesheet: String?,
    @field:Json(name = "attendance_structure") val attendance_structure: String?,
)
