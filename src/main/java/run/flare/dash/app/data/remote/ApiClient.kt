/*
 * Builds one Retrofit instance the first time the object is accessed, and hands out typed service
 * proxies for each endpoint group from it. Every request passes through RequestInterceptor on the
 * OkHttp client. Bodies are converted with Moshi, with java.util.Date fields in RFC 3339 text
 * form, and calls come back as RxJava 2 types.
 */
package run.flare.dash.app.data.remote

import com.squareup.moshi.Moshi
import com.squareup.moshi.adapters.Rfc3339DateJsonAdapter
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory
import run.flare.dash.app.data.remote.api.ApproveApi
import run.flare.dash.app.data.remote.api.ApproverApi
import run.flare.dash.app.data.remote.api.LeaveApi
import run.flare.dash.app.data.remote.api.LoginApi
import run.flare.dash.app.data.remote.api.OdometerApi
import run.flare.dash.app.data.remote.api.RecordApi
import run.flare.dash.app.data.remote.api.WorkerApi
import run.flare.dash.app.data.remote.interceptor.RequestInterceptor
import java.util.Date

object ApiClient {
    private val retrofit: Retrofit

    init {
        // The RxJava adapter from create() runs each call synchronously on the subscribing thread,
        // so callers choose the thread with subscribeOn.
        retrofit = Retrofit.Builder()
        .baseUrl(baseUrl())
        .client(buildHttpClient())
        .addConverterFactory(MoshiConverterFactory.create(
            Moshi.Builder().add(Date::class.java, Rfc3339DateJsonAdapter()).build()
        ))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
    }

    private fun buildHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(RequestInterceptor())

        return builder.build()
    }

    /**
     * Each call builds a new proxy, but all proxies share the one client and converter setup.
     */
    fun loginApi(): LoginApi {
        return retrofit.create(LoginApi::class.java)
    }

    fun workerApi(): WorkerApi {
        return retrofit.create(WorkerApi::class.java)
    }

    fun approverApi(): ApproverApi {
        return retrofit.create(ApproverApi::class.java)
    }

    fun recordApi(): RecordApi {
        return retrofit.create(RecordApi::class.java)
    }

    fun odometerApi(): OdometerApi {
        return retrofit.create(OdometerApi::class.java)
    }

    fun leaveApi(): LeaveApi {
        return retrofit.create(LeaveApi::class.java)
    }

    fun approveApi(): ApproveApi {
        return retrofit.create(ApproveApi::class.java)
    }

    /**
     * Read only once, while the object initialises, so setting the property later has no effect;
     * if the property is unset, the default is used.
     */
    private fun baseUrl(): String {
        return System.getProperty("dash.api.url", "https://app.example")
    }
}
