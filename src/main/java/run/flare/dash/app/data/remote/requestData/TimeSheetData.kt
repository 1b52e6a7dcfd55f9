/*
 * Holds a date, start and finish times and a passcode; only date has a default, so callers must
 * pass the other three.
 */
package run.flare.dash.app.data.remote.requestData

data class TimeSheetData(
    var date : String? = null,
    var started_at: Long?,
    var finished_at: Long?,
    var approval_passcode: String
)
