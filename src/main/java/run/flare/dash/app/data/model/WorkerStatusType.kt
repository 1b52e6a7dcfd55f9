/*
 * Enumerates four states: before work or working, each with or without a required approval.
 */
package run.flare.dash.app.data.model

enum class WorkerStatusType(val rawValue: String) {
    BEFORE_WORK("before_work"),
    BEFORE_WORK_APPROVAL_REQUIRED("before_work_approval_required"),
    WORKING("working"),
    WORKING_APPROVAL_REQUIRED("working_approval_required"),
}
