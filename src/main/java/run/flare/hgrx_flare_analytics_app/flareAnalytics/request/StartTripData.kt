/*
 * Holds one mutable Long, started_at; mirrors FinishTripData's single-field shape.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.request

data class StartTripData(
    var started_at: Long
)
