/*
 * Wraps the driver object read from the "driver" key of a reply.
 */
package run.flare.dash.flareAnalytics.response

import com.squareup.moshi.Json

data class DriverExtractResponse(
        @Json(name = "driver") val driver: DriverResponse
)
