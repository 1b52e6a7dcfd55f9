package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * Every field is nullable, so an approver with only an id still parses.
 */
data class ApproverResponse(
    @field:Json(name = "id")
    val id: Int?,
    @field:Json(name = "first_name")
    val first_name: String?,
    @field:Json(name = "last_name")
    val last_name: String?,
)
