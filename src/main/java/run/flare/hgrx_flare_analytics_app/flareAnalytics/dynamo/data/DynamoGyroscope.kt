/*
 * Timestamped x, y, z Float reading, with the same shape as DynamoGravity.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoGyroscope(
    var actioned_at: Long,
    var x: Float,
    var y: Float,
    var z: Float,
)
