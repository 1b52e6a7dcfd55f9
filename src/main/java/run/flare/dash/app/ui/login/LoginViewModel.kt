/*
 * Drives sign-in: login checks the entered email and password, signs in through the login
 * repository, then fetches the worker and keeps it. With the worker known, the analytics manager
 * connects with the worker's id, and either outcome of that connection goes on to saveFcmToken,
 * which reads the Firebase instance token and posts it with the device's Android ID. The screen
 * learns the outcome from doneLogin on success and from errorLogin for validation prompts and a
 * missing token, while repository failures go to handleError. isStartLogin is the state shared
 * across these asynchronous steps.
 */
package run.flare.dash.app.ui.login

import android.provider.Settings

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import run.flare.dash.R
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.repository.LoginRepository
import run.flare.dash.app.data.repository.LoginRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ui.common.BaseViewModel
import run.flare.dash.flareAnalytics.FlareAnalyticsConstant
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsConnectListener
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

class LoginViewModel(
    private val loginRepository: LoginRepository = LoginRepositoryImpl(),
    val workerRepository: WorkerRepository = WorkerRepositoryImpl()
) :
    BaseViewModel() {
    /**
     * Posted with true only after the device registration succeeds, the last step of the flow.
     */
    val doneLogin = singleLiveData<Event<Boolean>>()
    val errorLogin = singleLiveData<Event<String>>()

    /**
     * Set by the screen before login is called; an empty value stops login with a prompt message.
     */
    var email = ""
    var password = ""
    /**
     * Holds the worker fetched after a successful login and stays null until then.
     */
    var worker: Worker? = null

    private var isStartLogin: Boolean = false

    /**
     * Forwards each DomingerError to the screen as its message text through errorLogin.
     */
    override fun onReceiveError(error: DomingerError) {
        errorLogin.postEventValue(error.errorMessage())
    }

    fun login() {
        // Email is checked before password, so with both empty only the ID prompt is posted.
        if (email.isEmpty()) {
            errorLogin.postEventValue(
                DomingerApplication.instance.getString(R.string.input_id)
            )
            return
        }
        if (password.isEmpty()) {
            errorLogin.postEventValue(
                DomingerApplication.instance.getString(R.string.input_password)
            )
            return
        }
        // Ignore taps while a login is in flight, up to the device registration. The flag is
        // cleared where the flow ends, on error or success, so a failed attempt can be retried.
        if (isStartLogin) {
            return
        }

        isStartLogin = true
        loginRepository.login(this.email, this.password)
            .flatMap {
                workerRepository.getWorker(false)
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = {
                handleError(it)
                isStartLogin = false
            }, onSuccess = {
                worker = it
                setUpFlareAnalytics(it.id)
            }).addTo(disposables)
    }

    private fun setUpFlareAnalytics(workerId: Int) {
        FlareAnalyticsManager.connect(
            DomingerApplication.instance,
            FlareAnalyticsConstant.APPLICATION_CODE,
            workerId.toString(),
            object : FlareAnalyticsConnectListener {
                override fun success() {
                    saveFcmToken()
                }

                // Both outcomes go on to token saving, so a failed analytics connection does not
                // block login.
                override fun error(throwable: Throwable) {
                    saveFcmToken()
                }
            })
    }

    fun saveFcmToken() {
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object :
            OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                // A failed task, a null result or a null token becomes empty, which reports an error
                // instead of registering the device.
                val token = (if (task.isSuccessful) task.result?.token else null) ?: ""
                if (token.isNotEmpty()) {
                    // ANDROID_ID is read only once a token exists and is sent together with it as
                    // the device registration.
                    val deviceId: String =
                        Settings.Secure.getString(
                            DomingerApplication.instance.contentResolver,
                            Settings.Secure.ANDROID_ID
                        )
                    workerRepository.postDevice(deviceId, token)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(onError = {
                            this@LoginViewModel.handleError(it)
                            isStartLogin = false
                        }, onSuccess = {
                            doneLogin.postEventValue(true)
                            isStartLogin = false
                        }).addTo(disposables)
                } else {
                    errorLogin.postEventValue("Error : Can not get firebase token")
                    isStartLogin = false
                }
            }
        })
    }
}
