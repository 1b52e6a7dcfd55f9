/*
 * Exposes the settings screen's current worker and a logout event as LiveData, and records work
 * start and finish stamped with the current time and the coordinates held by LocationService. Each
 * action runs its repository call on the IO scheduler, delivers the result on the main thread, and
 * adds the subscription to the inherited disposables so it is cleared with the view model.
 * Failures of the worker fetch and logout go to handleError, while work start and finish results
 * are only logged.
 */
package run.flare.dash.app.ui.setting

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.repository.LoginRepository
import run.flare.dash.app.data.repository.LoginRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.ui.common.BaseViewModel
import timber.log.Timber

/**
 * Default repositories are built when none are passed, so callers may supply other
 * implementations.
 */
class SettingViewModel (
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl(),
    private val loginRepository: LoginRepository = LoginRepositoryImpl()
): BaseViewModel() {

    /**
     * Stays null until fetchWorker succeeds.
     */
    private val _worker: MutableLiveData<Worker?> = MutableLiveData()
    val worker: LiveData<Worker?> get() = this._worker

    /**
     * Holds true only for the instant a logout succeeds and is null otherwise.
     */
    private val _logout : MutableLiveData<Boolean?> = MutableLiveData()
    val logout : LiveData<Boolean?> get() = this._logout

    /**
     * Setting null explicitly means observers receive an initial null rather than no value.
     */
    init {
        _worker.value = null
        _logout.value = null
    }

    fun fetchWorker(){
        // postValue queues the update for the main thread even though observeOn already delivers
        // there.
        workerRepository.getWorker(true)
            .subscribeOn(Schedulers.io()) // 요청하는 시점이 ioThread
            .observeOn(AndroidSchedulers.mainThread()) // 응답하는 시점이 ui Thread
            .subscribeBy (
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    _worker.postValue(it)
                }
            ).addTo(disposables)
    }

    fun postWorkStart() {
        val nowDate = Date()

        // The coordinates are read once, when the call is made, and are not refreshed while the
        // request runs.
        val latitude = LocationService.latitude
        val longitude = LocationService.longitude

        // Longitude is passed before latitude, the same order used in postWorkFinish.
        workerRepository.postWorkStart(nowDate, longitude, latitude)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.d("NotificationViewModel", "postWorkStart error : $it")
                },
                onSuccess = {
                    Log.d("NotificationViewModel", "postWorkStart success : $it")
                }
            ).addTo(disposables)
    }

    fun postWorkFinish() {
        val nowDate = Date()
        val latitude = LocationService.latitude
        val longitude = LocationService.longitude

        workerRepository.postWorkFinish(nowDate,longitude,latitude).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Log.d("NotificationViewModel", "postWorkFinish error : $it")
                },
                onSuccess = {
                    Log.d("NotificationViewModel", "postWorkFinish success : $it")
                }
            ).addTo(disposables)
    }

    /**
     * After handleError, no logout event is emitted on failure, so _logout stays null.
     */
    fun logout(password: String) {
        loginRepository.logout(password)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onError = {
                    handleError(it)
                    Timber.d("error logout")
                },
                onSuccess = {
                    // Emit the logout event once, then reset it
                    _logout.value = true
                    _logout.value = null
                    Timber.d("success logout")
                }
            ).addTo(disposables)
    }

    override fun onReceiveError(error: DomingerError) {

    }
}
