/*
 * Mutable timestamped record holding one Int for each of eight activity kinds.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoDetectedActivity(
    var actioned_at: Long,
    var in_vehicle: Int,
    var on_bicycle: Int,
    var on_foot: Int,
    var still: Int,
    var unknown: Int,
    var tilting: Int,
    var walking: Int,
    var running: Int,
)
