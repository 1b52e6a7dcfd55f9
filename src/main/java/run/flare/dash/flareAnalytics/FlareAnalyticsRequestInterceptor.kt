/*
 * Adds identifying headers to every outgoing analytics request. The app code and user id come from
 * stored preferences. The SDK version and OS name are fixed, and the OS API level and device model
 * come from the build.
 */
package run.flare.dash.flareAnalytics

import android.os.Build

import okhttp3.Interceptor
import okhttp3.Response

class FlareAnalyticsRequestInterceptor() : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        // Falls back to "unknown" when the key is absent or preferences are not yet initialised.
        // The user id falls back to an empty string in the same cases.
        val appCode =
            FlareAnalyticsPreferencesHelper.read(FlareAnalyticsPreferencesHelper.APP_CODE, "unknown") ?: "unknown"
        val appUserId =
            FlareAnalyticsPreferencesHelper.read(FlareAnalyticsPreferencesHelper.APP_USER_ID, "") ?: ""

        val newRequest = chain.request().newBuilder()
            .addHeader("X-APPLICATION-CODE", appCode)
            .addHeader("X-APPLICATION-USER-ID", appUserId)
            .addHeader("Accept", "application/json")
            .addHeader("Content-Type", "application/json")
            .addHeader("X-SDK-VERSION", FlareAnalyticsConstant.SDK_VERSION)
            .addHeader("X-OS-NAME", FlareAnalyticsConstant.OS_NAME)
            .addHeader("X-OS-VERSION", Build.VERSION.SDK_INT.toString())
            .addHeader("X-DEVICE-MODEL", "${Build.DEVICE} ${Build.MODEL}")

        return chain.proceed(newRequest.build())
    }

}
