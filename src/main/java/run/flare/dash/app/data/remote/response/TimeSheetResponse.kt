/*
 * Moshi maps one timesheet's JSON keys onto these fields, and the property names keep the keys'
 * snake_case spelling.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * The id, start and finish times, distance source, odometers and approver are declared nullable,
 * while date, hours, overtime and distance are not.
 */
data class TimeSheetResponse(
    @field:Json(name = "id")
    val id: Int?,
    @field:Json(name = "date")
    val date: String,
    @field:Json(name = "started_at")
    val started_at: Double?,
    @field:Json(name = "finished_at")
    val finished_at: Double?,
    @field:Json(name = "working_hours")
    val working_hours: Double,
    @field:Json(name = "over_times")
    val over_times: Double,
    @field:Json(name = "distance")
    val distance: Double,
    @field:Json(name = "distance_source")
    val distance_source: String?,
    @field:Json(name = "odometers")
    val odometers: List<OdometerResponse>?,
    @field:Json(name = "approver")
    val approver: ApproverResponse?,
)
