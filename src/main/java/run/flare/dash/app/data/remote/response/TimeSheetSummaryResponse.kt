/*
 * Moshi decodes a timesheet summary in which time_from and time_to are numbers, date_from and
 * date_to are strings, and hours, overtime and distance are numbers.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class TimeSheetSummaryResponse(
    @field:Json(name = "time_from")
    val time_from: Double,
    @field:Json(name = "time_to")
    val time_to: Double,
    @field:Json(name = "date_from")
    val date_from: String,
    @field:Json(name = "date_to")
    val date_to: String,
    @field:Json(name = "working_hours")
    val working_hours: Double,
    @field:Json(name = "over_times")
    val over_times: Double,
    @field:Json(name = "distance")
    val distance: Double,
)
