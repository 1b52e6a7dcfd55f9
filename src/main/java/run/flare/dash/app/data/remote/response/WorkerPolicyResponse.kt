/*
 * Holds two optional policy strings, distance source and GPS tracking type, as raw text.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class WorkerPolicyResponse(
    @Json(name = "distance_source")
    val distance_source: String?,
    @Json(name = "gps_tracking_type")
    val gps_tracking_type: String?,
)
