/*
 * Timestamped reading with a single Float value instead of three axes.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoLight(
    var actioned_at: Long,
    var value: Float,
)
