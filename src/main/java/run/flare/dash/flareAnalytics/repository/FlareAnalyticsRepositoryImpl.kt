/*
 * Forwards each call to FlareAnalyticsApiClient and maps the wrapped reply down to its data
 * payload. No state is held between calls.
 */
package run.flare.dash.flareAnalytics.repository

import io.reactivex.Single
import java.util.Date
import run.flare.dash.flareAnalytics.FlareAnalyticsApiClient
import run.flare.dash.flareAnalytics.response.DriverExtractResponse
import run.flare.dash.flareAnalytics.response.TripResponse
import run.flare.hgrx_flare_analytics_app.flareAnalytics.request.FinishTripData
import run.flare.hgrx_flare_analytics_app.flareAnalytics.request.StartTripData

class FlareAnalyticsRepositoryImpl: FlareAnalyticsRepository {

    override fun connect(): Single<DriverExtractResponse> {
        // The !! fails the Single with a NullPointerException when the reply's data is null,
        // instead of emitting null.
        return FlareAnalyticsApiClient.loginApi().login().map {
            it.data!!
        }
    }

    override fun startTrip(start: Date): Single<TripResponse> {
        // Date.time is milliseconds since the epoch, so started_at goes out as a Long of millis.
        return FlareAnalyticsApiClient.tripApi().start(StartTripData(started_at = start.time)).map {
            it.data
        }
    }

    override fun finishTrip(finish: Date): Single<TripResponse> {
        // Converts the time the same way as startTrip and sends it as finished_at.
        return FlareAnalyticsApiClient.tripApi().finish(FinishTripData(finished_at = finish.time)).map {
            it.data
        }
    }

}
