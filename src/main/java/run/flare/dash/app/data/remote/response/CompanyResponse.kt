package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * Every field is nullable; the worker mapping gives false to a missing flag.
 */
data class CompanyResponse(
    @field:Json(name = "id")
    val id: Int?,
    @field:Json(name = "name")
    val name: String?,
    @field:Json(name = "company_policy")
    val company_policy: CompanyPolicyResponse?,
    @field:Json(name = "is_management_company")
    val is_management_company: Boolean?,
)
