/*
 * Login reply carrying the worker id and its access token string.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class LoginResponse(
    @Json(name = "worker_id") val worker_id: Int,
    @Json(name = "access_token") val access_token: String
)
