/*
 * Carries the nested field's optional enabled flag and its list of component wrappers.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class CustomFieldResponse(
    @Json(name = "is_enabled") val is_enabled: Boolean?,
    @Json(name = "component_wrappers") val component_wrappers: List<ComponentWrapperResponse>
)
