/*
 * Declares the Retrofit endpoints for start and finish approvals on records: listing approvals and
 * approval reasons, and creating, editing and cancelling a start or finish approval. Every method
 * returns a Single that emits the parsed body once, or signals an error on network failure or a
 * non-2xx status.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import run.flare.dash.app.data.remote.requestData.FinishApprovalData
import run.flare.dash.app.data.remote.requestData.StartApprovalData
import run.flare.dash.app.data.remote.requestData.UpdateFinishApprovalData
import run.flare.dash.app.data.remote.requestData.UpdateStartApprovalData
import run.flare.dash.app.data.remote.response.ApprovalListExtractResponse
import run.flare.dash.app.data.remote.response.ApprovalReasonExtractResponse
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.RecordResponse

interface ApproveApi {
    /**
     * A leading slash makes Retrofit resolve the path from the host root, so any path segment in
     * the base URL is dropped.
     */
    @GET("/api/v1/approvals")
    fun getApprovals(): Single<BaseResponse<ApprovalListExtractResponse>>

    @POST("/api/v1/records/approvals/start")
    fun postStartApproval(@Body approvalData: StartApprovalData): Single<BaseResponse<RecordResponse>>

    @POST("/api/v1/records/approvals/finish")
    fun postFinishApproval(@Body approvalData: FinishApprovalData): Single<BaseResponse<RecordResponse>>

    /**
     * Here the record id is a String; Retrofit URL-encodes it into {id}.
     */
    @PUT("/api/v1/records/{id}/approvals/start")
    fun updateStartApproval(@Path("id") recordId: String, @Body updateStartApprovalData: UpdateStartApprovalData): Single<BaseResponse<RecordResponse>>

    @PUT("/api/v1/records/{id}/approvals/finish")
    fun updateFinishApproval(@Path("id") recordId: String, @Body updateFinishApprovalData: UpdateFinishApprovalData): Single<BaseResponse<RecordResponse>>

    /**
     * The cancel calls send no body, so only the id in the path selects the record.
     */
    @POST("/api/v1/records/{id}/approvals/cancel_start")
    fun postCancelStartApproval(@Path("id") recordId: String): Single<BaseResponse<RecordResponse>>

    @POST("/api/v1/records/{id}/approvals/cancel_finish")
    fun postCancelFinishApproval(@Path("id") recordId: String): Single<BaseResponse<RecordResponse>>

    @GET("/api/v1/approval_reasons")
    fun getApprovalReasons(): Single<BaseResponse<ApprovalReasonExtractResponse>>
}
