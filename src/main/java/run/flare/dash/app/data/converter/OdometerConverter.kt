/*
 * Maps an odometer response to the model, upper-casing type to pick an OdometerStatusType and
 * reading actioned_at as epoch milliseconds for the Date.
 */
package run.flare.dash.app.data.converter

import java.util.Date

import run.flare.dash.app.data.model.Odometer
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.remote.response.OdometerResponse

object OdometerConverter {
    fun toOdometer(response: OdometerResponse): Odometer {
        return Odometer(
            response.id,
            response.timesheet_id,
            OdometerStatusType.valueOf(response.type.toUpperCase()),
            response.distance,
            Date(response.actioned_at)
        )
    }
}
