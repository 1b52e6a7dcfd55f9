/*
 * Adds a fixed set of headers to every outgoing OkHttp request: the bearer token, user id, app and
 * OS versions, device model, analytics driver id and language. These values are read from Hawk
 * storage, the app and the analytics manager at call time.
 */
package run.flare.dash.app.data.remote.interceptor

import android.os.Build
import com.orhanobut.hawk.Hawk
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import run.flare.dash.app.Constant
import run.flare.dash.app.util.AppUtil
import run.flare.dash.flareAnalytics.FlareAnalyticsConstant
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

class RequestInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val token: String = Hawk.get(Constant.HAWK_ACCESS_TOKEN, "")
        // The values are read again on each call, so a login or a language change applies to the
        // next request, and an unset user id is sent as 0.
        val userId: Int = Hawk.get(Constant.HAWK_USER_ID, 0)
        val appVersion: String = AppUtil.getAppVersion()
        val builder: Request.Builder = chain.request().newBuilder()
        val analyticsDriverId = FlareAnalyticsManager.getDriverId()
        val lang: String = Hawk.get(Constant.HAWK_LANGUAGE_TYPE, Constant.LANGUAGE_ENGLISH)

        // addHeader appends rather than replaces, so a header already set on the original request
        // is sent twice.
        builder.addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", "Bearer $token")
            .addHeader("X-APPLICATION-USER-ID", userId.toString())
            .addHeader("X-APP-VERSION", appVersion)
            .addHeader("X-OS-NAME", FlareAnalyticsConstant.OS_NAME)
            .addHeader("X-OS-VERSION", Build.VERSION.SDK_INT.toString())
            .addHeader("X-DEVICE-MODEL", Build.DEVICE + " " + Build.MODEL)
            .addHeader("X-ANALYTICS-DRIVER-ID", analyticsDriverId.toString())
            .addHeader("X-ANALYTICS-SDK-VERSION", FlareAnalyticsConstant.SDK_VERSION)
            .addHeader("X-LANGUAGE", lang)

        // The rebuilt request continues down the chain, and its response is returned unchanged.
        return chain.proceed(builder.build())
    }
}
