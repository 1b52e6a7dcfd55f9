package run.flare.dash.app.data.model

/**
 * valueOf on parcelled names requires these constant names to stay unchanged.
 */
enum class DomingerErrorType {
    SocketTimeoutException, // socket time out
    UnknownHostException, // un available network
    HttpException, // server throw error
    UnknownException // other error
}
