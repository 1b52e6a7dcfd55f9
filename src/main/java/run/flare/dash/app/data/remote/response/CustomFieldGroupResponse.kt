/*
 * Holds a group's id, name, optional order and timing text as parsed by Moshi, nesting one
 * CustomFieldResponse.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class CustomFieldGroupResponse(
    @Json(name = "id") val id: Int,
    @Json(name = "name") val name: String,
    @Json(name = "order") val order: Int?,
    @Json(name = "timing") val timing: String,
    @Json(name = "custom_field") val custom_field: CustomFieldResponse
)
