/*
 * Parses replies that carry only a meta block and a list of error entries.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class NoneDataResponse(
        @Json(name = "meta")
        val meta: MetaResponse,
        @Json(name = "errors")
        val errors: List<ErrorResponse>
)
