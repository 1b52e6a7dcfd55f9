/*
 * Declares the approval operations: listing approvals and reason types, filing start or finish
 * approvals for a date key, and editing or cancelling them by record id. Each call returns an
 * RxJava Single, and filing, editing and cancelling yield the affected Record.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.Record

/**
 * Filing takes a reason id, optional detail, a date key and an optional time and coordinates.
 * Editing takes the record id instead, so the date and location cannot be changed through these
 * methods.
 */
interface ApprovalRepository {
    /**
     * 申請一覧取得
     */
    fun getApprovals(): Single<List<Approval>>

    /**
     * 申請理由取得
     */
    fun getApprovalReasons(): Single<List<ApprovalReasonType>>

    /**
     * 出勤申請
     */
    fun postStartApproval(
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        dateKey: String,
        startedAt: Long?,
        longitude: Double?,
        latitude: Double?
    ): Single<Record>

    /**
     * 退勤申請
     */
    fun postFinishApproval(
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        dateKey: String,
        finishedAt: Long?,
        longitude: Double?,
        latitude: Double?
    ): Single<Record>

    /**
     * 出勤申請修正
     */
    fun updateStartApproval(
        recordId: Int,
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        startedAt: Long?
    ): Single<Record>

    /**
     * 退勤申請修正
     */
    fun updateFinishApproval(
        recordId: Int,
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        finishedAt: Long?
    ): Single<Record>

    /**
     * 出勤申請取消
     */
    fun cancelStartApproval(recordId: Int): Single<Record>

    /**
     * 退勤申請取消
     */
    fun cancelFinishApproval(recordId: Int): Single<Record>
}
