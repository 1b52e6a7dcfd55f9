package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * One entry of a custom field. A wrapper carries a checkbox component, a text component, or both;
 * either may be missing.
 */
data class ComponentWrapperResponse(
    @field:Json(name = "order")
    val order: Int?,
    @field:Json(name = "title")
    val title: String?,
    @field:Json(name = "is_enabled")
    val is_enabled: Boolean?,
    @field:Json(name = "checkbox_component")
    val checkbox_component: CheckboxComponentResponse?,
    @field:Json(name = "text_component")
    val text_component: TextComponentResponse?,
)
