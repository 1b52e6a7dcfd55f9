/*
 * Pairs a non-null id with a password string for a login request.
 */
package run.flare.hgrx_flare_analytics_app.flareAnalytics.request

data class LoginData(
    var id: String,
    var password: String
)
