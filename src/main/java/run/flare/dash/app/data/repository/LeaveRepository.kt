/*
 * Declares leave operations: listing leave types, registering a leave of a type for an optional
 * date string, changing a record's leave type, and deleting a record. Deleting yields Unit, not a
 * Record.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.data.model.Record

interface LeaveRepository {
    /**
     * 休暇タイプ一覧取得
     */
    fun getLeaveTypes(): Single<List<LeaveType>>

    /**
     * 休暇登録
     */
    fun postLeaves(dateString: String?, leaveTypeId: Int): Single<Record>

    /**
     * 休暇修正
     */
    fun updateLeaves(recordId: Int, leaveTypeId: Int): Single<Record>

    /**
     * 休暇削除
     */
    fun deleteLeaves(recordId: Int): Single<Unit>
}
