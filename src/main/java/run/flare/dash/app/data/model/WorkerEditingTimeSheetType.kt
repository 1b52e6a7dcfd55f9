/*
 * Enumerates the two timesheet-editing states, each paired with a lowercase rawValue string.
 */
package run.flare.dash.app.data.model

enum class WorkerEditingTimeSheetType(val rawValue: String) {
    ENABLED("enabled"),
    DISABLED("disabled")
}
