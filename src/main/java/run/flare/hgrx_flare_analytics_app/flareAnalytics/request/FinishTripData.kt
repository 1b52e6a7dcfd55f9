/*
 * Holds one mutable Long, finished_at, as a request payload value.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.request

data class FinishTripData(
    var finished_at: Long
)
