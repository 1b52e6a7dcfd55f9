/*
 * Callback for a connection attempt: success, or failure with the Throwable.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics

interface FlareAnalyticsConnectListener {

    fun success()

    fun error(throwable: Throwable)
}
