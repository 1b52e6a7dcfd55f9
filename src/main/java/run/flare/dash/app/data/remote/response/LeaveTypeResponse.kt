/*
 * One leave type with a required name and an optional id, order, salary type and unit type.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class LeaveTypeResponse(
    @Json(name = "id") val id: Int?,
    @Json(name = "order") val order: Int?,
    @Json(name = "name") val name: String,
    @Json(name = "salary_type") val salary_type: String?,
    @Json(name = "unit_type") val unit_type: String?
)
