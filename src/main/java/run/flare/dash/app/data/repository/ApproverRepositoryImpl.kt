/*
 * Implements approver operations over ApiClient.approverApi(). Regions are built directly from the
 * response fields without a converter. The approve call wraps the returned flag and the converted
 * approver into one ApproverApprove.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import run.flare.dash.app.data.converter.ApproverConverter
import run.flare.dash.app.data.model.ApproverApprove
import run.flare.dash.app.data.model.ApproverRegion
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.ApproverApproveData
import run.flare.dash.app.data.remote.response.ApproverRegionExtractResponse
import run.flare.dash.app.data.remote.response.BaseResponse

class ApproverRepositoryImpl: ApproverRepository {

    override fun getApproverRegions(): Single<List<ApproverRegion>> {
        // Regions keep the server's order, and an empty regions array gives an empty list.
        return ApiClient.approverApi().getApproverRegions().map { res: BaseResponse<ApproverRegionExtractResponse> ->
            res.data.regions.map {
                // A null type becomes an empty string, so ApproverRegion always receives a
                // non-null type. Longitude, latitude and radius are copied unchanged.
                ApproverRegion(longitude = it.longitude, latitude = it.latitude, radius = it.radius, type = it.type ?: "")
            }
        }
    }

    override fun postApproverApprove(passCode: String): Single<ApproverApprove> {
        // The pass code is sent as approval_passcode. The result pairs the approved flag with the
        // converted approver.
        val request = ApproverApproveData(approval_passcode = passCode)
        return ApiClient.approverApi().postApproverApprove(approverApproveData = request)
            .map { result ->
                ApproverApprove(
                    approved = result.data.approved,
                    approver = ApproverConverter.toApprover(result.data.approver)
                )
            }
    }
}
