package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * Maps the top-level regions key; an empty array yields an empty list.
 */
data class ApproverRegionExtractResponse(
    @field:Json(name = "regions")
    val regions: List<ApproverRegionResponse>,
)
