/*
 * An id and name pair that ApprovalResponse nests for start and finish reasons.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class ApprovalReasonResponse(
    @field:Json(name = "id") val id: Int,
    @field:Json(name = "name") val name: String,
)
