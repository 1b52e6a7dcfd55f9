/*
 * Maps a parsed WorkerResponse to the app's Worker model and turns its nullable nested fields into
 * non-null values. Policy strings are upper-cased and then read as enum constants. Each missing
 * value gets a fixed default, so a response that carries only an id still converts.
 */
package run.flare.dash.app.data.converter

import run.flare.dash.app.data.model.AttendanceStructureType
import run.flare.dash.app.data.model.Company
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.model.WorkerEditingTimeSheetType
import run.flare.dash.app.data.model.WorkerPolicy
import run.flare.dash.app.data.model.WorkerPolicyDistanceSourceType
import run.flare.dash.app.data.model.WorkerPolicyGpsTrackingType
import run.flare.dash.app.data.remote.response.WorkerResponse

object WorkerConverter {

    /**
     * Each missing policy field falls back to a fixed default. A present but unknown value makes
     * valueOf throw IllegalArgumentException.
     */
    fun toWorker(response: WorkerResponse): Worker {
        // For example, distance_source "gps" becomes GPS. A missing worker_policy gives GPS and
        // ALWAYS.
        val workerPolicy = WorkerPolicy(
            response.worker_policy?.distance_source?.toUpperCase()
                ?.let { WorkerPolicyDistanceSourceType.valueOf(it) } ?: WorkerPolicyDistanceSourceType.GPS,
            response.worker_policy?.gps_tracking_type?.toUpperCase()
                ?.let { WorkerPolicyGpsTrackingType.valueOf(it) } ?: WorkerPolicyGpsTrackingType.ALWAYS
        )

        // Both agency settings are read from worker_agency.worker_agency_policy. A missing agency
        // or policy gives THREE_TYPE and ENABLED.
        val attendanceStructureType =
            response.worker_agency?.worker_agency_policy?.attendance_structure?.toUpperCase()
                ?.let { AttendanceStructureType.valueOf(it) } ?: AttendanceStructureType.THREE_TYPE
        val workerEditingTimeSheetType =
            response.worker_agency?.worker_agency_policy?.worker_editing_timesheet?.toUpperCase()
                ?.let { WorkerEditingTimeSheetType.valueOf(it) } ?: WorkerEditingTimeSheetType.ENABLED
        // A Company is built even when company is absent. Its id and name then stay null, and both
        // flags become false.
        val company = Company(
            response.company?.id,
            response.company?.name,
            response.company?.company_policy?.private_use_flag ?: false,
            response.company?.is_management_company ?: false
        )
        // Missing names, agency name, locale and time zone become empty strings. A missing
        // assignment type becomes "fulltime".
        return Worker(
            response.id,
            response.first_name ?: "",
            response.last_name ?: "",
            response.assignment_type ?: "fulltime",
            response.worker_agency?.name ?: "",
            workerPolicy,
            attendanceStructureType,
            workerEditingTimeSheetType,
            response.worker_agency?.locale ?: "",
            response.worker_agency?.time_zone ?: "",
            company
        )
    }
}
