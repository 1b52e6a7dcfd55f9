/*
 * Declares endpoints that list leave types and create, edit or delete a leave record, with the
 * record id passed as an Int path value.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import run.flare.dash.app.data.remote.requestData.LeaveData
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.LeaveTypeListExtractResponse
import run.flare.dash.app.data.remote.response.NoneDataResponse
import run.flare.dash.app.data.remote.response.RecordResponse

interface LeaveApi {
    @GET("/api/v1/leave_types")
    fun getLeaveTypes(): Single<BaseResponse<LeaveTypeListExtractResponse>>

    @POST("/api/v1/records/leaves")
    fun postLeave(@Body leaveData: LeaveData): Single<BaseResponse<RecordResponse>>

    /**
     * Editing sends the same LeaveData shape that creation uses.
     */
    @PUT("/api/v1/records/{id}/leaves")
    fun updateLeave(@Path("id") recordId: Int, @Body leaveData: LeaveData): Single<BaseResponse<RecordResponse>>

    /**
     * Delete returns NoneDataResponse directly, without a BaseResponse wrapper, so no record
     * payload comes back.
     */
    @DELETE("/api/v1/records/{id}/leaves")
    fun deleteLeave(@Path("id") recordId: Int): Single<NoneDataResponse>
}
