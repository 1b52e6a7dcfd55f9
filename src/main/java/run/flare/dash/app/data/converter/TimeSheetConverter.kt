/*
 * Converts network timesheet responses into Timesheet and RecordSummary models. toNulableTimeSheet
 * and toTimeSheet do the same mapping. Each start and finish value is passed through toLong and
 * used as milliseconds by Date. The approver is mapped by ApproverConverter. The distance source
 * is uppercased and looked up by enum name. toNulableTimeSheet also accepts a null response. The
 * summary conversion copies its fields unchanged.
 */
package run.flare.dash.app.data.converter

import java.util.Date

import run.flare.dash.app.data.model.RecordSummary
import run.flare.dash.app.data.model.Timesheet
import run.flare.dash.app.data.model.WorkerPolicyDistanceSourceType
import run.flare.dash.app.data.remote.response.TimeSheetResponse
import run.flare.dash.app.data.remote.response.TimeSheetSummaryResponse

object TimeSheetConverter {

    /**
     * Returns null when response is null; otherwise it builds the same Timesheet as toTimeSheet.
     */
    fun toNulableTimeSheet(response: TimeSheetResponse?): Timesheet? {
        var timeSheet: Timesheet? = null
        response?.let {

            val startedAt = response.started_at?.let {
                Date(it.toLong())
            }

            val finishedAt = response.finished_at?.let {
                Date(it.toLong())
            }

            // Falls back to GPS when the response has no distance source
            val type = response.distance_source?.let {
                // valueOf matches constant names exactly, so "gps" becomes "GPS" and resolves. Any
                // value that is not a constant name throws IllegalArgumentException instead of
                // falling back to GPS.
                WorkerPolicyDistanceSourceType.valueOf(it.uppercase())
            } ?: WorkerPolicyDistanceSourceType.GPS

            // Arguments are positional, so their order must match the Timesheet constructor.
            timeSheet = Timesheet(
                response.id,
                response.date,
                ApproverConverter.toApprover(response.approver),
                startedAt,
                finishedAt,
                response.working_hours,
                response.over_times,
                response.distance,
                type
            )
        }
        return timeSheet
    }

    /**
     * Non-null variant. A null start or finish stays null in the result instead of failing.
     */
    fun toTimeSheet(response: TimeSheetResponse): Timesheet {
        return with(response) {
            val startedAt = response.started_at?.let {
                // toLong() drops any fractional part, e.g. 1500.9 becomes Date(1500).
                Date(it.toLong())
            }

            val finishedAt = response.finished_at?.let {
                Date(it.toLong())
            }

            val type = response.distance_source?.let {
                WorkerPolicyDistanceSourceType.valueOf(it.uppercase())
            } ?: WorkerPolicyDistanceSourceType.GPS

            Timesheet(
                response.id,
                response.date,
                ApproverConverter.toApprover(response.approver),
                startedAt,
                finishedAt,
                response.working_hours,
                response.over_times,
                response.distance,
                type
            )
        }
    }

    /**
     * Fields are passed positionally, so the order must stay in step with RecordSummary's
     * constructor parameters.
     */
    fun toTimeSheetSummary(response: TimeSheetSummaryResponse): RecordSummary {
        return  with(response) {
            RecordSummary(
                time_from,
                time_to,
                date_from,
                date_to,
                working_hours,
                over_times,
                distance
            )
        }
    }

}
