/*
 * Declares calls about the signed-in worker under /api/v1/me: the profile and status, start,
 * finish and skip stamps with their approval variants, device setting checks, region events and
 * device registration, plus a ping. Each returns a Single of the wrapped, parsed response.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import run.flare.dash.app.data.remote.requestData.PingData
import run.flare.dash.app.data.remote.requestData.RegionEventData
import run.flare.dash.app.data.remote.requestData.StampData
import run.flare.dash.app.data.remote.requestData.WorkerDeviceData
import run.flare.dash.app.data.remote.requestData.WorkerDeviceSettingData
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.PingResponse
import run.flare.dash.app.data.remote.response.RegionEventExtractResponse
import run.flare.dash.app.data.remote.response.StatusResponse
import run.flare.dash.app.data.remote.response.WorkerDeviceResponse
import run.flare.dash.app.data.remote.response.WorkerDeviceSettingResponse
import run.flare.dash.app.data.remote.response.WorkerResponse

interface WorkerApi {
    @GET("/api/v1/me")
    fun getWorker(): Single<BaseResponse<WorkerResponse>>

    /**
     * Retrofit drops a query parameter whose value is null, so status can be requested without a
     * location when a coordinate is unknown.
     */
    @GET("/api/v1/me/status")
    fun getStatus(@Query("latitude") latitude: Double?, @Query("longitude") longitude: Double?): Single<BaseResponse<StatusResponse>>

    @POST("/api/v1/me/work_start")
    fun postWorkStart(@Body stampData: StampData): Single<BaseResponse<StatusResponse>>

    @POST("/api/v1/me/work_finish")
    fun postWorkFinish(@Body stampData: StampData): Single<BaseResponse<StatusResponse>>

    /**
     * Skip sends no StampData, unlike the start and finish calls.
     */
    @POST("/api/v1/me/work_skip")
    fun postWorkSkip(): Single<BaseResponse<StatusResponse>>

    /**
     * The approve variants post the same StampData as plain start and finish, but to separate
     * /approve paths.
     */
    @POST("/api/v1/me/work_start/approve")
    fun postApproveWorkStart(@Body stampData: StampData): Single<BaseResponse<StatusResponse>>

    @POST("/api/v1/me/work_finish/approve")
    fun postApproveWorkFinish(@Body stampData: StampData): Single<BaseResponse<StatusResponse>>

    @POST("/api/v1/me/device_setting/check")
    fun postDeviceSettingCheck(@Body workerDeviceSettingData: WorkerDeviceSettingData): Single<BaseResponse<WorkerDeviceSettingResponse>>

    @POST("/api/v1/me/region_events")
    fun postRegionEvent(@Body regionEventData: RegionEventData): Single<BaseResponse<RegionEventExtractResponse>>

    /**
     * Ping is the one call here outside /api/v1/me.
     */
    @POST("/api/v1/ping")
    fun postPing(@Body pingData: PingData): Single<BaseResponse<PingResponse>>

    @POST("/api/v1/me/devices")
    fun postDevice(@Body workerDeviceData: WorkerDeviceData): Single<BaseResponse<WorkerDeviceResponse>>
}
