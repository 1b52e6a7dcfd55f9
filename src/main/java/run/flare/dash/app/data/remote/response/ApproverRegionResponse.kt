package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * A circular region: centre in degrees, radius in metres. type may be absent.
 */
data class ApproverRegionResponse(
    @field:Json(name = "longitude")
    val longitude: Double,
    @field:Json(name = "latitude")
    val latitude: Double,
    @field:Json(name = "radius")
    val radius: Double,
    @field:Json(name = "type")
    val type: String?,
)
