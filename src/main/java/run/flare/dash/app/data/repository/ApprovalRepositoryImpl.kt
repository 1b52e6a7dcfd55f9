/*
 * Implements the approval repository on top of ApiClient.approveApi(). Each method builds a
 * request object from its arguments where needed, calls one endpoint, and converts the data field
 * of the BaseResponse envelope with ApprovalConverter or RecordConverter. The class keeps no
 * fields, so its calls need no particular order. Errors from the api Single pass through
 * unchanged, because map runs only on success, and an exception thrown by a converter turns the
 * Single into an error.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import run.flare.dash.app.data.converter.ApprovalConverter
import run.flare.dash.app.data.converter.RecordConverter
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.FinishApprovalData
import run.flare.dash.app.data.remote.requestData.StartApprovalData
import run.flare.dash.app.data.remote.requestData.UpdateFinishApprovalData
import run.flare.dash.app.data.remote.requestData.UpdateStartApprovalData
import run.flare.dash.app.data.remote.response.ApprovalListExtractResponse
import run.flare.dash.app.data.remote.response.ApprovalReasonExtractResponse
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.RecordResponse

class ApprovalRepositoryImpl: ApprovalRepository {

    override fun getApprovals(): Single<List<Approval>> {
        // Unwraps res.data and converts each entry of approvals in order, so an empty array from
        // the server gives an empty list.
        return ApiClient.approveApi().getApprovals().map { res: BaseResponse<ApprovalListExtractResponse> ->
            res.data.approvals.map {
                ApprovalConverter.toApproval(it)
            }
        }
    }

    override fun getApprovalReasons(): Single<List<ApprovalReasonType>> {
        // Same pattern as getApprovals, reading approval_reasons, whose snake_case name is the
        // field of the response class.
        return ApiClient.approveApi().getApprovalReasons().map { res: BaseResponse<ApprovalReasonExtractResponse> ->
            res.data.approval_reasons.map {
                ApprovalConverter.toApprovalReasonType(it)
            }
        }
    }

    override fun postStartApproval(
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        dateKey: String,
        startedAt: Long?,
        longitude: Double?,
        latitude: Double?
    ): Single<Record> {
        // Arguments are copied one to one into the start_ prefixed request fields. A null detail,
        // time or coordinate stays null in the request.
        val req =
            StartApprovalData(
                start_approval_reason_id = approvalReasonId,
                start_approval_reason_detail = approvalReasonDetail,
                date = dateKey,
                started_at = startedAt,
                longitude = longitude,
                latitude = latitude
            )
        // The record returned in data is converted to a Record for the caller.
        return ApiClient.approveApi().postStartApproval(approvalData = req).map { res: BaseResponse<RecordResponse> ->
            RecordConverter.toRecord(res.data)
        }
    }

    override fun postFinishApproval(
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        dateKey: String,
        finishedAt: Long?,
        longitude: Double?,
        latitude: Double?
    ): Single<Record> {
        // Mirror of postStartApproval with finish_ prefixed fields and finished_at. Keep both in
        // step when changing either one.
        val req =
            FinishApprovalData(
                finish_approval_reason_id = approvalReasonId,
                finish_approval_reason_detail = approvalReasonDetail,
                date = dateKey,
                finished_at = finishedAt,
                longitude = longitude,
                latitude = latitude
            )
        // The response carries one record in data, which is converted exactly as in
        // postStartApproval.
        return ApiClient.approveApi().postFinishApproval(approvalData = req).map { res: BaseResponse<RecordResponse> ->
            RecordConverter.toRecord(res.data)
        }
    }

    override fun updateStartApproval(
        recordId: Int,
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        startedAt: Long?
    ): Single<Record> {
        // Only the reason, detail and time go into the update request.
        val req =
            UpdateStartApprovalData(
                start_approval_reason_id = approvalReasonId,
                start_approval_reason_detail = approvalReasonDetail,
                started_at = startedAt
            )
        // The api method takes the record id as a String, so 42 is sent as "42".
        return ApiClient.approveApi().updateStartApproval(updateStartApprovalData = req, recordId = recordId.toString())
            .map { res: BaseResponse<RecordResponse> ->
                RecordConverter.toRecord(res.data)
            }
    }

    override fun updateFinishApproval(
        recordId: Int,
        approvalReasonId: Int,
        approvalReasonDetail: String?,
        finishedAt: Long?
    ): Single<Record> {
        // Mirror of updateStartApproval with finish_ fields and finished_at.
        val req =
            UpdateFinishApprovalData(
                finish_approval_reason_id = approvalReasonId,
                finish_approval_reason_detail = approvalReasonDetail,
                finished_at = finishedAt
            )
        return ApiClient.approveApi().updateFinishApproval(updateFinishApprovalData = req, recordId = recordId.toString())
            .map { res: BaseResponse<RecordResponse> ->
                RecordConverter.toRecord(res.data)
            }
    }

    override fun cancelStartApproval(recordId: Int): Single<Record> {
        // Cancelling sends no request object, only the record id as a string, and returns the
        // record from the response.
        return ApiClient.approveApi().postCancelStartApproval(recordId = recordId.toString())
            .map { res: BaseResponse<RecordResponse> -> RecordConverter.toRecord(res.data) }
    }

    override fun cancelFinishApproval(recordId: Int): Single<Record> {
        // Mirror of cancelStartApproval through postCancelFinishApproval.
        return ApiClient.approveApi().postCancelFinishApproval(recordId = recordId.toString())
            .map { res: BaseResponse<RecordResponse> -> RecordConverter.toRecord(res.data) }
    }
}
