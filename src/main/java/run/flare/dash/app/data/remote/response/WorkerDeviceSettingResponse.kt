/*
 * Reads one boolean flag whose JSON key is camelCase, unlike the snake_case keys elsewhere.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class WorkerDeviceSettingResponse(
    @Json(name = "isCorrectDeviceSetting")
    val isCorrectDeviceSetting: Boolean
)
