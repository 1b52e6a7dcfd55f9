/*
 * Moshi model of one dated record that nests a worker, timesheet and leave object, plus lists of
 * approvals, odometers and custom field groups.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

/**
 * The date and all three lists are non-null, while id, worker, timesheet and leave are nullable.
 */
data class RecordResponse(
        @Json(name = "id")
        val id: Int?,
        @Json(name = "date")
        val date: String,
        @Json(name = "worker")
        val worker: WorkerResponse?,
        @Json(name = "timesheet")
        val timesheet: TimeSheetResponse?,
        @Json(name = "leave")
        val leave: LeaveResponse?,
        @Json(name = "approvals")
        val approvals: List<ApprovalResponse>,
        @Json(name = "odometers")
        val odometers: List<OdometerResponse>,
        @Json(name = "custom_field_groups")
        val custom_field_groups: List<CustomFieldGroupResponse>
)
