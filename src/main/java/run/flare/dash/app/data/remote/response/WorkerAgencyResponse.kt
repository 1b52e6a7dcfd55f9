/*
 * Holds an agency record read from JSON by Moshi, each property bound by @Json to its snake_case
 * key, with a nested agency policy object.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class WorkerAgencyResponse(
    @Json(name = "id")
    val id: Int,
    @Json(name = "email")
    val email: String?,
    @Json(name = "name")
    val name: String?,
    @Json(name = "locale")
    val locale: String?,
    @Json(name = "time_zone")
    val time_zone: String?,
    @Json(name = "worker_agency_policy")
    val worker_agency_policy: WorkerAgencyPolicyResponse?,
)
