/*
 * Unwraps the JSON timesheets array into a list of TimeSheetResponse items.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class TimeSheetListExtractResponse(
    @field:Json(name = "timesheets")
    val timesheets: List<TimeSheetResponse>,
)
