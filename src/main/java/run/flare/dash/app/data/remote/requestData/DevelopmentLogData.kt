/*
 * Request body for a development log entry, given as a type and content.
 */
package run.flare.dash.app.data.remote.requestData

data class DevelopmentLogData(
    var type: String,
    var content: String,
)
