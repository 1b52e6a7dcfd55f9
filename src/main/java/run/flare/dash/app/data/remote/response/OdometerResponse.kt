/*
 * Moshi model of one odometer reading linked to a timesheet by timesheet_id, holding a type, a
 * distance and an actioned_at timestamp.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class OdometerResponse(
        @Json(name = "id")
        val id: Int,
        @Json(name = "timesheet_id")
        val timesheet_id: Int,
        @Json(name = "type")
        val type: String,
        @Json(name = "distance")
        val distance: Int,
        @Json(name = "actioned_at")
        val actioned_at: Long
)
