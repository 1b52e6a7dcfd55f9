/*
 * Mutable data class pairing a Long actioned_at with a Boolean locked_screen flag.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.dynamo.data

data class DynamoLockedScreen(
    var actioned_at: Long,
    var locked_screen: Boolean
)
