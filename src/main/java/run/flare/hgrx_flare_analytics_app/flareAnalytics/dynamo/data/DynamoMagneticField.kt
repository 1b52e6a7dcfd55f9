/*
 * Mutable data class pairing a Long actioned_at with Float x, y and z values.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoMagneticField(
    var actioned_at: Long,
    var x: Float,
    var y: Float,
    var z: Float
)
