package run.flare.dash.app.ui.common

import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonParseException
import io.reactivex.disposables.CompositeDisposable
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import retrofit2.HttpException
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.DomingerErrorType
import run.flare.dash.app.data.remote.response.ErrorBaseResponse
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ext.ViewModelLiveData
import run.flare.dash.app.util.NetworkUtil

/**
 * Subclasses receive every remote failure through onReceiveError once handleError has turned it
 * into a DomingerError.
 */
abstract class BaseViewModel : ViewModel() {

    /**
     * For Rx App, Init CompositeDisposable to Manage Disposables in App
     */
    val disposables = CompositeDisposable()

    abstract fun onReceiveError(error: DomingerError)

    override fun onCleared() {
        super.onCleared()
        // Disposes every subscription added to disposables when the ViewModel is destroyed, so Rx
        // callbacks no longer reach a cleared ViewModel.
        disposables.clear()
    }

    /**
     * Create LiveData without value
     */
    protected fun <T> liveData(): ViewModelLiveData<T> = ViewModelLiveData()

    /**
     * Create LiveData with default value
     */
    protected fun <T> liveData(initialValue: T): ViewModelLiveData<T> = ViewModelLiveData(initialValue)

    /**
     * Posts a task to a main thread to set the given value
     *
     * @param value The new value
     */
    protected fun <T> ViewModelLiveData<T>.postValue(value: T) {
        this.internalPostValue(value)
    }

    protected fun <T> ViewModelLiveData<T>.setValue(value: T) {
        this.internalSetValue(value)
    }

    /**
     * Create LiveData event with value
     */
    protected fun <T> singleLiveData(): ViewModelLiveData<T> = liveData()

    /**
     * Posts a task to a main thread to emit event value
     *
     * @param value The new value
     */
    fun <T> ViewModelLiveData<Event<T>>.postEventValue(value: T) {
        this.internalPostValue(Event(value))
    }

    protected fun <T> ViewModelLiveData<Event<T>>.setEventValue(value: T) {
        this.internalSetValue(Event(value))
    }

    /**
     * Handle exception throw from remote data source, transform [Throwable] to DomingerError Object
     *
     * @param throwable
     */
    fun handleError(throwable: Throwable) {
        when (throwable) {
            is HttpException -> {
                // 500 and 401 get fixed codes and messages without reading the response body.
                if (throwable.code() == 500) onReceiveError(DomingerError(DomingerErrorType.HttpException, 500, "500", "Internal Server Error"))
                else if (throwable.code() == DomingerError.unauthorizedCode) onReceiveError(DomingerError(DomingerErrorType.HttpException, DomingerError.unauthorizedCode, "401", "Unauthorized"))
                else {
                    // The error body can be read only once. A missing body becomes "", for which
                    // Gson returns null, and a body that is not JSON (a gateway's HTML page) reads
                    // as null too, so every field below has a fallback.
                    val error = throwable.response()?.errorBody()?.string() ?: ""
                    val response: ErrorBaseResponse? = try {
                        Gson().fromJson(error, ErrorBaseResponse::class.java)
                    } catch (e: JsonParseException) {
                        null
                    }
                    // Error code and detail come from the first entry of errors only. With no
                    // usable body, a 404 gives code 0, error code "" and "Unknown Error 404".
                    onReceiveError(DomingerError(DomingerErrorType.HttpException, response?.meta?.code ?: 0, response?.errors?.firstOrNull()?.code ?: "", response?.errors?.firstOrNull()?.detail
                            ?: "Unknown Error ${throwable.code()}"))
                }
            }
            is SocketTimeoutException -> {
                onReceiveError(DomingerError(DomingerErrorType.SocketTimeoutException, 0, "", "Timeout Error"))
            }
            is UnknownHostException -> {
                // The same exception is reported differently depending on whether the device
                // currently has a network connection.
                val errorMsg = if (NetworkUtil.isConnectNetwork()) "Unknown Host" else "Not connected to network"
                onReceiveError(DomingerError(DomingerErrorType.UnknownHostException, 0, "", errorMsg))
            }
            else -> {
                onReceiveError(DomingerError(DomingerErrorType.UnknownException, 0, "", "Unknown Error"))
            }
        }
    }
}
