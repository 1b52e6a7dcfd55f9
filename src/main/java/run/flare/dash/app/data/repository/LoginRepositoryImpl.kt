/*
 * Manages sign-in state through Hawk storage. Login posts the credentials and then stores the
 * returned access token and worker id. isLogin reads that token back without any network call.
 */
package run.flare.dash.app.data.repository

import com.orhanobut.hawk.Hawk

import io.reactivex.Single

import run.flare.dash.app.Constant
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.LoginData
import run.flare.dash.app.data.remote.requestData.LogoutData

class LoginRepositoryImpl : LoginRepository {
    override fun isLogin(): Boolean {
        val apiToken = Hawk.get<String>(Constant.HAWK_ACCESS_TOKEN)
        // A missing (null) token and an empty string both count as logged out.
        if (apiToken.isNullOrEmpty().not()) return true
        return false
    }

    override fun login(email: String, password: String): Single<Int> {
        val data = LoginData(email = email, password = password)
        return ApiClient.loginApi()
                .login(data)
                .map {
                    // These writes run inside map, so they happen only after a successful response
                    // and only once the Single is subscribed.
                    Hawk.put(Constant.HAWK_ACCESS_TOKEN, it.data.access_token)
                    Hawk.put(Constant.HAWK_USER_ID, it.data.worker_id)
                    it.data.worker_id
                }
    }


    override fun logout(password: String): Single<Unit> {
        val data = LogoutData(password = password)
        return ApiClient.loginApi()
                .logout(data)
                .map { }
    }
}
