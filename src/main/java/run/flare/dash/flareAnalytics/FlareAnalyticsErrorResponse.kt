/*
 * Holds one error entry, a numeric code and its detail text, as parsed from JSON.
 */
package run.flare.dash.flareAnalytics

import com.squareup.moshi.Json

data class FlareAnalyticsErrorResponse(
    @field:Json(name = "code") val code: Int,
    @field:Json(name = "detail") val detail: String
)
