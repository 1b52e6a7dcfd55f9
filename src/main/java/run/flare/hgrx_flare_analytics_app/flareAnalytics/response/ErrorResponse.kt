/*
 * Moshi reads JSON "code" and "detail" here, both as non-null strings.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.response

import com.squareup.moshi.Json

data class ErrorResponse(
    @field:Json(name = "code") val code: String,
    @field:Json(name = "detail") val detail: String
)
