/*
 * Exposes login state, the locally stored worker and a one-shot error message for the main screen,
 * reading the first two from the repositories on each call. Errors passed to onReceiveError reach
 * observers as a message immediately followed by null, so observers must handle null as "nothing
 * to show".
 */
package run.flare.dash.app.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.repository.LoginRepository
import run.flare.dash.app.data.repository.LoginRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ui.common.BaseViewModel

class MainViewModel(
    private val loginRepository: LoginRepository = LoginRepositoryImpl(),
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl()
) : BaseViewModel() {

    private val _notification = MutableLiveData<String?>()
    val notification: LiveData<String?> = _notification

    /**
     * Sets an explicit null so observers get a first value and start from the empty state.
     */
    init {
        _notification.value = null
    }

    override fun onReceiveError(error: DomingerError) {
        // The message is pushed and then cleared at once, so the same text is not kept as the
        // current value.
        _notification.value = error.errorMessage()
        _notification.value = null
    }

    fun isLogin(): Boolean = loginRepository.isLogin()

    fun getWorker(): Worker? = workerRepository.getLocalWorker()
}
