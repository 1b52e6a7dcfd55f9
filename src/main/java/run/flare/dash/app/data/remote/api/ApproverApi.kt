/*
 * Declares the approver endpoints: fetching the approver's regions and posting an approval, each
 * returning a Single of the wrapped, parsed response.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import run.flare.dash.app.data.remote.requestData.ApproverApproveData
import run.flare.dash.app.data.remote.response.ApproverApproveResponse
import run.flare.dash.app.data.remote.response.ApproverRegionExtractResponse
import run.flare.dash.app.data.remote.response.BaseResponse

interface ApproverApi {
    @GET("/api/v1/approvers/regions")
    fun getApproverRegions(): Single<BaseResponse<ApproverRegionExtractResponse>>

    /**
     * Moshi serialises ApproverApproveData as the JSON request body.
     */
    @POST("/api/v1/approvers/approve")
    fun postApproverApprove(@Body approverApproveData: ApproverApproveData): Single<BaseResponse<ApproverApproveResponse>>

}
