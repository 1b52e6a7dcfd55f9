/*
 * Declares the record endpoints: range queries over records, minor records and a summary, a list
 * of incomplete minor records, and calls that create, edit or delete time sheets or update custom
 * field properties. Range queries take date_from and date_to as strings, so the caller decides the
 * date format that is sent.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import run.flare.dash.app.data.remote.requestData.CustomFieldData
import run.flare.dash.app.data.remote.requestData.TimeSheetData
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.NoneDataResponse
import run.flare.dash.app.data.remote.response.RecordListExtractResponse
import run.flare.dash.app.data.remote.response.RecordResponse
import run.flare.dash.app.data.remote.response.TimeSheetSummaryResponse

interface RecordApi {
    /**
     * Retrofit URL-encodes both values and appends them as date_from and date_to query parameters;
     * their format must match what the server parses.
     */
    @GET("/api/v1/records")
    fun getRecords(@Query("date_from") dateFrom: String, @Query("date_to") dateTo: String): Single<BaseResponse<RecordListExtractResponse>>

    @GET("/api/v1/records/{id}")
    fun getRecord(@Path("id") recordId: Int): Single<BaseResponse<RecordResponse>>

    @GET("/api/v1/records/minor")
    fun getMinorRecords(@Query("date_from") dateFrom: String, @Query("date_to") dateTo: String): Single<BaseResponse<RecordListExtractResponse>>

    @GET("/api/v1/records/incomplete/minor")
    fun getIncompleteRecords(): Single<BaseResponse<RecordListExtractResponse>>

    @GET("/api/v1/records/summary")
    fun getRecordSummary(@Query("date_from") dateFrom: String, @Query("date_to") dateTo: String): Single<BaseResponse<TimeSheetSummaryResponse>>

    @POST("/api/v1/records/timesheets")
    fun createRecordTimeSheet(@Body timeSheetData: TimeSheetData): Single<BaseResponse<RecordResponse>>

    /**
     * Edit uses the path /timesheets/edit, while delete uses /timesheets for the same id.
     */
    @PUT("/api/v1/records/{id}/timesheets/edit")
    fun updateRecordTimeSheet(@Path("id") id: Int, @Body timeSheetData: TimeSheetData): Single<BaseResponse<RecordResponse>>

    /**
     * Returns NoneDataResponse without the BaseResponse wrapper, so no record comes back.
     */
    @DELETE("/api/v1/records/{id}/timesheets")
    fun deleteRecordTimeSheet(@Path("id") id: Int): Single<NoneDataResponse>


    @PUT("/api/v1/records/{id}/custom_field/properties")
    fun updateCustomFiled(@Path("id") id: Int, @Body customFieldData: CustomFieldData): Single<BaseResponse<RecordResponse>>
}
