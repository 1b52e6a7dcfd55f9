package run.flare.dash.flareAnalytics.response

import com.squareup.moshi.Json

/**
 * The JSON key "id" is read into driver_id; every other property name matches its key exactly.
 * Moshi reads the names from the fields, so that rename targets the field.
 */
data class DriverResponse(
        @field:Json(name = "id") val driver_id: Int,
        @Json(name = "application_code") val application_code: String,
        @Json(name = "application_user_id") val application_user_id: String,
        @Json(name = "first_name") val first_name: String,
        @Json(name = "last_name") val last_name: String
)
