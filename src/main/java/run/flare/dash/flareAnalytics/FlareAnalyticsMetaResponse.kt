/*
 * Holds the response meta block, a numeric code and detail text.
 */
package run.flare.dash.flareAnalytics

import com.squareup.moshi.Json

data class FlareAnalyticsMetaResponse(
    @field:Json(name = "code") val code: Int,
    @field:Json(name = "detail") val detail: String
)
