/*
 * Envelope of an error reply, in which meta, data and the errors list may each be null.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class ErrorBaseResponse(
    @Json(name = "meta") val meta: MetaResponse?,
    @Json(name = "data") val data: List<Unit>?,
    @Json(name = "errors") val errors: List<ErrorResponse>?
)
