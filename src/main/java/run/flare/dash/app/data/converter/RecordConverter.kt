/*
 * Assembles a Record from its response by handing each nested part to its own converter: worker,
 * timesheet, leave, approvals, odometers and custom field groups. Missing single parts stay null,
 * while missing or empty lists become empty lists, so the three list fields are never null.
 */
package run.flare.dash.app.data.converter

import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.Odometer
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.remote.response.RecordResponse

object RecordConverter {

    /**
     * A null response gives a null Record without calling toRecord.
     */
    fun toNullableRecord(response: RecordResponse?): Record? {
        return if (response != null) {
            toRecord(response)
        } else null
    }

    fun toRecord(response: RecordResponse): Record {
        val worker = response.worker?.let { WorkerConverter.toWorker(it) }
        // The timesheet is passed on as-is, null or not, and TimeSheetConverter decides how null
        // is handled.
        val timesheet = TimeSheetConverter.toNulableTimeSheet(response.timesheet)
        val leave = response.leave?.let { LeaveConverter.toLeave(it) }
        var approvals: List<Approval> = emptyList()
        response.approvals?.let {
            if (it.isNotEmpty()) {
                approvals = it.map { approval -> ApprovalConverter.toApproval(approval) }
            }
        }
        var odometers: List<Odometer> = emptyList()
        response.odometers?.let {
            if (it.isNotEmpty()) {
                odometers = it.map { odometer -> OdometerConverter.toOdometer(odometer) }
            }
        }
        var customFieldGroups: List<CustomFieldGroup> = emptyList()
        response.custom_field_groups?.let {
            if (it.isNotEmpty()) {
                customFieldGroups = it.map { customFieldGroup ->
                    CustomFieldConverter.toCustomFieldGroup(customFieldGroup)
                }
            }
        }
        return Record(
            response.id,
            response.date,
            worker,
            timesheet,
            leave,
            approvals,
            odometers,
            customFieldGroups
        )
    }
}
