/*
 * Holds an id and a name, plus the trip read from the "ongoing_trip" key.
 */
package run.flare.dash.flareAnalytics.response

import com.squareup.moshi.Json

data class MeResponse(
        @Json(name = "id") val id: Int,
        @Json(name = "name") val name: String,
        @field:Json(name = "ongoing_trip") val trip: TripResponse
)
