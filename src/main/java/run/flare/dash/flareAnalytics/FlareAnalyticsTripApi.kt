/*
 * Declares the start and finish trip calls. Each is a POST whose body the client's Moshi converter
 * writes as JSON, and whose reply carries TripResponse data in the common envelope.
 */
package run.flare.dash.flareAnalytics

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.POST

import run.flare.dash.flareAnalytics.response.TripResponse
import run.flare.hgrx_flare_analytics_app.flareAnalytics.request.FinishTripData
import run.flare.hgrx_flare_analytics_app.flareAnalytics.request.StartTripData

interface FlareAnalyticsTripApi {
    @POST("/api/trips/finish")
    fun finish(@Body finishTripData: FinishTripData): Single<FlareAnalyticsBaseResponse<TripResponse>>

    @POST("/api/trips/start")
    fun start(@Body startTripData: StartTripData): Single<FlareAnalyticsBaseResponse<TripResponse>>
}
