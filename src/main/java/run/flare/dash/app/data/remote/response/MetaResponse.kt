/*
 * Moshi model of a response's meta block: a numeric code and detail text.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class MetaResponse(
        @Json(name = "code")
        val code: Int,
        @Json(name = "detail")
        val detail: String
)
