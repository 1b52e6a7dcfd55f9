/*
 * Wraps a PropertyResponse together with the required flag read from the JSON.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class TextComponentResponse(
    @field:Json(name = "property")
    val property: PropertyResponse,
    @field:Json(name = "required")
    val required: Boolean,
)
