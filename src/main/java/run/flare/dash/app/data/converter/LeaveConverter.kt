/*
 * Converts leave responses into Leave models, converting the leave type first and turning
 * epoch-millisecond timestamps into Date.
 */
package run.flare.dash.app.data.converter

import java.util.Date

import run.flare.dash.app.data.model.Leave
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.data.model.SalaryType
import run.flare.dash.app.data.model.UnitType
import run.flare.dash.app.data.remote.response.LeaveResponse
import run.flare.dash.app.data.remote.response.LeaveTypeResponse

object LeaveConverter {
    /**
     * A missing order becomes 0. Salary and unit types are upper-cased and looked up by constant
     * name, and a value matching no constant makes valueOf throw IllegalArgumentException.
     */
    fun toLeaveType(response: LeaveTypeResponse): LeaveType {
        return LeaveType(
            response.id,
            response.order ?: 0,
            response.name,
            SalaryType.valueOf(response.salary_type?.toUpperCase() ?: ""),
            UnitType.valueOf(response.unit_type?.toUpperCase() ?: "")
        )
    }

    fun toLeave(response: LeaveResponse): Leave {
        // Absent start or finish times stay null.
        val startedAt = response.started_at?.let { Date(it.toLong()) }
        val finishedAt = response.finished_at?.let { Date(it.toLong()) }
        return Leave(
            response.id,
            LeaveConverter.toLeaveType(response.leave_type),
            response.date,
            startedAt,
            finishedAt
        )
    }
}
