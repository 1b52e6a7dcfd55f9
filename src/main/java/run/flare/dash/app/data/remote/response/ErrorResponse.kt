/*
 * One error entry, pairing a code string with its detail text.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class ErrorResponse(
    @Json(name = "code") val code: String,
    @Json(name = "detail") val detail: String
)
