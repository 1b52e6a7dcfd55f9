/*
 * Request body carrying the email and password used to log in.
 */
package run.flare.dash.app.data.remote.requestData

data class LoginData(
    var email: String,
    var password: String,
)
