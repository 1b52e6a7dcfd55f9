package run.flare.dash.flareAnalytics

import com.squareup.moshi.Json

/**
 * Wraps every payload. The meta object is exposed under the property name id.
 */
data class FlareAnalyticsBaseResponse<T>(
    @field:Json(name = "meta") val id: FlareAnalyticsMetaResponse,
    @field:Json(name = "data") val data: T,
    @field:Json(name = "errors") val errors: List<FlareAnalyticsErrorResponse>
)
