/*
 * Carries a status string and a RecordResponse that may be null.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class StatusResponse(
    @field:Json(name = "status")
    val status: String,
    @field:Json(name = "record")
    val record: RecordResponse?,
)
