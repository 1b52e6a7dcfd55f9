/*
 * Parses a ping reply whose only field is a boolean success flag.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class PingResponse(
        @Json(name = "success")
        val success: Boolean
)
