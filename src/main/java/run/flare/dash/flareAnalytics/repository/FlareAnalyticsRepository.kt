/*
 * Declares the three backend calls the app uses: connect, start a trip and finish a trip. Each
 * returns an RxJava Single of a parsed response.
 */
package run.flare.dash.flareAnalytics.repository

import io.reactivex.Single
import java.util.Date
import run.flare.dash.flareAnalytics.response.DriverExtractResponse
import run.flare.dash.flareAnalytics.response.TripResponse

interface FlareAnalyticsRepository {
    fun connect(): Single<DriverExtractResponse>
    fun startTrip(start: Date): Single<TripResponse>
    fun finishTrip(finish: Date): Single<TripResponse>
}
