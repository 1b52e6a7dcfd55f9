/*
 * Pairs a required date with a flag marking whether that day is a holiday.
 */
package run.flare.dash.app.data.remote.requestData

data class TimeSheetLeaveData(
    var date: String,
    var is_holiday: Boolean
)
