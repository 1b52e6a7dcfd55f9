package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * Wraps every payload of the app's API. Repositories read only data; meta and errors describe the
 * call. Error bodies are read separately through ErrorBaseResponse.
 */
data class BaseResponse<T>(
    @field:Json(name = "meta") val meta: MetaResponse,
    @field:Json(name = "data") val data: T,
    @field:Json(name = "errors") val errors: List<ErrorResponse>
)
