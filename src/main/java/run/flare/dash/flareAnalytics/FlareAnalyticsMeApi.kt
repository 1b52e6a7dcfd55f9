/*
 * Declares the GET call to /api/me, parsed into the common envelope with MeResponse data.
 */
package run.flare.dash.flareAnalytics

import io.reactivex.Single

import retrofit2.http.GET

import run.flare.dash.flareAnalytics.response.MeResponse

interface FlareAnalyticsMeApi {
    @GET("/api/me")
    fun getMe(): Single<FlareAnalyticsBaseResponse<MeResponse>>
}
