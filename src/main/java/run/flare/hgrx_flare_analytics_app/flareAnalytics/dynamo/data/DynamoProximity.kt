/*
 * Mutable data class pairing a Long actioned_at with one Float value.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoProximity(
    var actioned_at: Long,
    var value: Float
)
