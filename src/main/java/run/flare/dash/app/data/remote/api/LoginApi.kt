/*
 * Declares the login and logout calls; both post a request body and return a Single of the wrapped
 * response.
 */
package run.flare.dash.app.data.remote.api

import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.POST
import run.flare.dash.app.data.remote.requestData.LoginData
import run.flare.dash.app.data.remote.requestData.LogoutData
import run.flare.dash.app.data.remote.response.BaseResponse
import run.flare.dash.app.data.remote.response.LoginResponse
import run.flare.dash.app.data.remote.response.LogoutResponse

interface LoginApi {
    /**
     * Logout also sends a body, LogoutData, rather than an empty request.
     */
    @POST("/api/v1/logout")
    fun logout(@Body logoutData: LogoutData): Single<BaseResponse<LogoutResponse>>

    @POST("/api/v1/login")
    fun login(@Body loginData: LoginData): Single<BaseResponse<LoginResponse>>
}
