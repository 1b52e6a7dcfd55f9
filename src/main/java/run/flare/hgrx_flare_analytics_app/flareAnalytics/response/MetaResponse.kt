/*
 * Same JSON keys as ErrorResponse, but "code" is read as Int.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.response

import com.squareup.moshi.Json

data class MetaResponse(
    @field:Json(name = "code") val code: Int,
    @field:Json(name = "detail") val detail: String
)
