/*
 * Moshi maps the JSON "meta" object to MetaResponse, which is nullable.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.response

import com.squareup.moshi.Json

data class ErrorBaseResponse(
    @field:Json(name = "meta") val meta: MetaResponse?
)
