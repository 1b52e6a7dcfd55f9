/*
 * Unwraps the JSON object whose "leaves" key holds the leave list.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class LeaveListExtractResponse(
    @Json(name = "leaves") val leaves: List<LeaveResponse>
)
