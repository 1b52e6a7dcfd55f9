package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * The policy flag is nullable, so an absent key parses as null.
 */
data class CompanyPolicyResponse(
    @field:Json(name = "private_use_flag")
    val private_use_flag: Boolean?,
)
