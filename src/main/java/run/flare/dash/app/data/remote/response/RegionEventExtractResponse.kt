package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * The JSON key is the singular "region_event".
 */
data class RegionEventExtractResponse(
        @Json(name = "region_event")
        val regions: List<RegionEventResponse>
)
