/*
 * Unwraps a JSON object whose "odometers" key holds a list of odometer readings.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class OdometerListExtractResponse(
        @Json(name = "odometers")
        val odometers: List<OdometerResponse>
)
