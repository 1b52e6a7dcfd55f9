/*
 * Moshi model of one property: an id, a label, an enabled flag, and text or checkbox values.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * All five fields are nullable, so every reader must null-check each one.
 */
data class PropertyResponse(
        @Json(name = "id")
        val id: Int?,
        @Json(name = "label")
        val label: String?,
        @Json(name = "is_enabled")
        val is_enabled: Boolean?,
        @Json(name = "text_value")
        val text_value: String?,
        @Json(name = "checkbox_value")
        val checkbox_value: Boolean?
)
