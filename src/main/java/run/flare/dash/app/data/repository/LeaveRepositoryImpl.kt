/*
 * Fetches, creates, updates and deletes leave entries through the leave API. Each call returns an
 * RxJava Single that maps the response into app models, so nothing is sent until a subscriber
 * attaches.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single

import run.flare.dash.app.data.converter.LeaveConverter
import run.flare.dash.app.data.converter.RecordConverter
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.LeaveData

class LeaveRepositoryImpl : LeaveRepository {
    /**
     * Each leave type is converted and then sorted by its order field in ascending order, so
     * callers get that order whatever order the server returns.
     */
    override fun getLeaveTypes(): Single<List<LeaveType>> {
        return ApiClient.leaveApi()
                .getLeaveTypes()
                .map { response ->
                    response.data.leaveTypes.map { LeaveConverter.toLeaveType(it) }.sortedBy { it.order }
                }
    }

    override fun postLeaves(dateString: String?, leaveTypeId: Int): Single<Record> {
        val data = LeaveData(date = dateString, leave_type_id = leaveTypeId)
        return ApiClient.leaveApi()
                .postLeave(data)
                .map { RecordConverter.toRecord(it.data) }
    }

    override fun updateLeaves(recordId: Int, leaveTypeId: Int): Single<Record> {
        // The date is sent as null here, so only the path record id and the new leave type id
        // describe the change.
        val data = LeaveData(date = null, leave_type_id = leaveTypeId)
        return ApiClient.leaveApi()
                .updateLeave(recordId, data)
                .map { RecordConverter.toRecord(it.data) }
    }

    /**
     * The response body is dropped, so the Single emits Unit on success and errors pass through
     * unchanged.
     */
    override fun deleteLeaves(recordId: Int): Single<Unit> {
        return ApiClient.leaveApi()
                .deleteLeave(recordId)
                .map { }
    }

}
