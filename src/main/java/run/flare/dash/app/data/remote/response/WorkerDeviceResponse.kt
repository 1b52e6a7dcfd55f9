/*
 * Carries only the numeric id read from the "id" key.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class WorkerDeviceResponse(
    @Json(name = "id")
    val id: Int
)
