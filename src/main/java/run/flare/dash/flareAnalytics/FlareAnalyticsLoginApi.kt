/*
 * Declares the login call, a POST with no body whose data field may be null.
 */
package run.flare.dash.flareAnalytics

import io.reactivex.Single

import retrofit2.http.POST

import run.flare.dash.flareAnalytics.response.DriverExtractResponse

interface FlareAnalyticsLoginApi {
    @POST("/api/login")
    fun login(): Single<FlareAnalyticsBaseResponse<DriverExtractResponse?>>
}
