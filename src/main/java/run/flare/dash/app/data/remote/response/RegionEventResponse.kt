/*
 * Moshi decodes a region event by pairing a worker id and a region id with a type string.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class RegionEventResponse(
    @field:Json(name = "worker_id")
    val workerId: Int,
    @field:Json(name = "region_id")
    val regionId: Int,
    @field:Json(name = "type")
    val type: String,
)
