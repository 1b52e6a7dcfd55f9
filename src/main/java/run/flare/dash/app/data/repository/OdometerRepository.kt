/*
 * Declares one operation that records an odometer reading against a record and returns the updated
 * record.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single

import java.util.Date

import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.model.Record

interface OdometerRepository {
    fun update(recordId: Int, type: OdometerStatusType, distance: Int, actionedAt: Date): Single<Record>
}
