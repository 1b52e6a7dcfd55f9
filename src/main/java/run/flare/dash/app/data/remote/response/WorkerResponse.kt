/*
 * Models a worker record read from JSON: name and assignment strings plus nested policy, agency
 * and company objects, each parsed by its own response class and nullable.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class WorkerResponse(
    @Json(name = "id")
    val id: Int,
    @Json(name = "first_name")
    val first_name: String?,
    @Json(name = "last_name")
    val last_name: String?,
    @Json(name = "assignment_type")
    val assignment_type: String?,
    @Json(name = "worker_policy")
    val worker_policy: WorkerPolicyResponse?,
    @Json(name = "worker_agency")
    val worker_agency: WorkerAgencyResponse?,
    @Json(name = "company")
    val company: CompanyResponse?,
)
