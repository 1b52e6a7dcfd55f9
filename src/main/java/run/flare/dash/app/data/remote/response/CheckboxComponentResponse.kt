package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * properties must arrive but may be empty; is_multiple may be absent.
 */
data class CheckboxComponentResponse(
    @field:Json(name = "properties")
    val properties: List<PropertyResponse>,
    @field:Json(name = "is_multiple")
    val is_multiple: Boolean?,
)
