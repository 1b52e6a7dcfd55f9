/*
 * Sends an odometer reading to the odometer API and maps the returned payload into a Record model.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single

import java.util.Date

import run.flare.dash.app.data.converter.RecordConverter
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.OdometerData

class OdometerRepositoryImpl : OdometerRepository {
    override fun update(recordId: Int, type: OdometerStatusType, distance: Int, actionedAt: Date): Single<Record> {
        // The status type is sent as its rawValue, and the timestamp is sent as epoch milliseconds
        // from Date.time. The record id goes in both the path and the body.
        val data = OdometerData(
                record_id = recordId,
                type = type.rawValue,
                distance = distance,
                actioned_at = actionedAt.time
        )
        return ApiClient.odometerApi()
                .updateOdometer(recordId, data)
                .map { RecordConverter.toRecord(it.data) }
    }
}
