/*
 * Logout reply holding a single non-null is_correct Boolean.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class LogoutResponse(
    @Json(name = "is_correct") val is_correct: Boolean
)
