/*
 * Request body holding the password that is sent with a logout.
 */
package run.flare.dash.app.data.remote.requestData

data class LogoutData(
    var password: String
)
