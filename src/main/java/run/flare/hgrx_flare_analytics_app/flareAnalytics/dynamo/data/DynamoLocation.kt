/*
 * Mutable data class of one location record; bearingAccuracyDegrees is its only nullable field.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoLocation(
    var actioned_at: Long,
    var latitude: Double,
    var longitude: Double,
    var accuracy: Float,
    var speed: Double,
    var bearing: Double,
    var bearingAccuracyDegrees: Double?,
    var provider: String
)
