/*
 * Builds one shared Retrofit instance for the analytics service and hands out typed API proxies
 * from it. Every request passes through the header interceptor. JSON is read with Moshi, which
 * parses Date fields as RFC 3339, and calls return RxJava 2 types.
 */
package run.flare.dash.flareAnalytics

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter

import java.util.Date

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

object FlareAnalyticsApiClient {
    private fun buildHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()

        builder.addInterceptor(FlareAnalyticsRequestInterceptor())

        return builder.build()
    }

    /**
     * Built when the object is first used, and baseUrl is read at that moment, so changing the
     * property afterwards does not affect this instance.
     */
    private val retrofit = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(buildHttpClient())
        .addConverterFactory(
            MoshiConverterFactory.create(
                Moshi.Builder()
                    .add(Date::class.java, Rfc3339DateJsonAdapter())
                    .build()
            )
        )
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    /**
     * The production host, unless the dash.telemetry.url setting names another.
     */
    private fun baseUrl(): String {
        return System.getProperty("dash.telemetry.url", FlareAnalyticsConstant.BASE_URL)
    }

    fun loginApi(): FlareAnalyticsLoginApi = retrofit.create(FlareAnalyticsLoginApi::class.java)
    fun meApi(): FlareAnalyticsMeApi = retrofit.create(FlareAnalyticsMeApi::class.java)
    fun tripApi(): FlareAnalyticsTripApi = retrofit.create(FlareAnalyticsTripApi::class.java)
}
