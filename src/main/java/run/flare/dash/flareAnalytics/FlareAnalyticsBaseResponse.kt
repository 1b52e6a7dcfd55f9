package run.flare.dash.flareAnalytics

import com.squareup.moshi.Json

/**
 * Wraps every payload.
 */
data class FlareAnalyticsBaseResponse<T>(
    @field:Json(name = "meta") val meta: FlareAnalyticsMetaResponse,
    @field:Json(name = "data") val data: T,
    @field:Json(name = "errors") val errors: List<FlareAnalyticsErrorResponse>
)
