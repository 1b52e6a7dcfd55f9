/*
 * Loads the worker and the approval list from their repositories on the IO scheduler and publishes
 * results on the main thread into fields that the fragment observes. Any failure goes through
 * handleError and surfaces as a message event in showNotification. The repositories default to the
 * concrete implementations but can be passed in through the constructor.
 */
package run.flare.dash.app.ui.notification

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.repository.ApprovalRepository
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ext.ViewModelLiveData
import run.flare.dash.app.ui.common.BaseViewModel

class NotificationViewModel(
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl(),
    private val approvalRepository: ApprovalRepository = ApprovalRepositoryImpl()
) : BaseViewModel() {

    val showNotification: ViewModelLiveData<Event<String>> = singleLiveData()
    val worker: ViewModelLiveData<Worker> = liveData()
    val notificationTimeSheetApproves: ViewModelLiveData<List<Approval>> = liveData()

    /**
     * Turns each DomingerError into its errorMessage() text and posts it as an event on
     * showNotification, the only path by which fetch failures here reach the screen.
     */
    override fun onReceiveError(error: DomingerError) {
        showNotification.postEventValue(error.errorMessage())
    }

    /**
     * Passes true to getWorker and stores the emitted Worker in worker. The subscription is added
     * to disposables so it is released along with the view model's other subscriptions.
     */
    fun fetchWorker(){
        workerRepository.getWorker(true)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    handleError(error)
                },
                onSuccess = { data ->
                    worker.postValue(data)
                }
            )
            .addTo(disposables)
    }

    fun getApprovals() {
        // Same threading as fetchWorker; a failure leaves the current list and placeholder state
        // unchanged.
        approvalRepository.getApprovals()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    handleError(error)
                },
                onSuccess = { data ->
                    notificationTimeSheetApproves.postValue(data)
                }
            )
            .addTo(disposables)
    }
}
