/*
 * Declares odometer record calls: creating a record with POST, or overwriting an existing one with
 * PUT and the same OdometerData body. Both answer with the saved record.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import run.flare.dash.app.data.remote.requestData.OdometerData
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.RecordResponse

interface OdometerApi {
    @POST("/api/v1/records/odometers")
    fun postOdometer(@Body odometerData: OdometerData): Single<BaseResponse<RecordResponse>>

    /**
     * The Int id is written into {id} as its decimal text.
     */
    @PUT("/api/v1/records/{id}/odometers")
    fun updateOdometer(@Path("id") recordId: Int, @Body odometerData: OdometerData): Single<BaseResponse<RecordResponse>>
}
