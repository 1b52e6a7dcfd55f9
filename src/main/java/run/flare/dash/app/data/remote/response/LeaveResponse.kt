/*
 * One leave record with an optional id and date, a nested leave type, and start and finish times
 * read as nullable Doubles.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class LeaveResponse(
    @Json(name = "id") val id: Int?,
    @Json(name = "leave_type") val leave_type: LeaveTypeResponse,
    @Json(name = "date") val date: String?,
    @Json(name = "started_at") val started_at: Double?,
    @Json(name = "finished_at") val finished_at: Double?
)
