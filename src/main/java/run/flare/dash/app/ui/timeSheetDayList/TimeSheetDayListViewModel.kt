/*
 * Runs the leave actions for one day's time sheet: it loads leave types for a picker, then
 * creates, changes or removes a leave for timeSheetDate. Each repository call runs on the io
 * scheduler, delivers on the main thread and is added to disposables. The record field ties the
 * calls together. A successful create or update stores the returned record, so later picks update
 * it by id, and a successful delete clears it. Results reach the screen through
 * showLeaveTypeDialog, notificationIsLeave and, for errors, showNotification.
 */
package run.flare.dash.app.ui.timeSheetDayList

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.repository.LeaveRepository
import run.flare.dash.app.data.repository.LeaveRepositoryImpl
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ui.common.BaseViewModel

/**
 * The repository defaults to LeaveRepositoryImpl when none is passed.
 */
class TimeSheetDayListViewModel(

        var timeSheetDate: Date,
        private val leaveRepository: LeaveRepository = LeaveRepositoryImpl()

) : BaseViewModel() {

    /**
     * Null until a create succeeds; its id decides whether postLeaveType creates a new leave or
     * updates the stored one.
     */
    private var record: Record? = null

    /**
     * Event-wrapped, so each error message is delivered once.
     */
    val showNotification = singleLiveData<Event<String>>()

    val showLeaveTypeDialog = singleLiveData<Event<List<LeaveType>>>()

    /**
     * Carries true with the leave type name after a create or update, and false with an empty
     * string after a delete.
     */
    val notificationIsLeave = liveData<Pair<Boolean, String>>()

    override fun onReceiveError(error: DomingerError) {
        showNotification.postEventValue(error.errorMessage())
    }


    /**
     * A successful load goes to showLeaveTypeDialog as a one-time event; a failure goes through
     * handleError.
     */
    fun getLeaveTypeList() {
        leaveRepository.getLeaveTypes()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                        },
                        onSuccess = {
                            this.showLeaveTypeDialog.postEventValue(it)
                        }
                ).addTo(disposables)
    }

    fun postLeaveType(leaveTypeId: Int) {

        // The return exits postLeaveType, so a known id only updates. A stored record with a null
        // id falls through to a create.
        record?.id?.let {
            updateLeaveType(it, leaveTypeId)
            return
        }

        // Creates a leave keyed by the day of timeSheetDate.
        leaveRepository.postLeaves(timeSheetDate.toStringDayMonthYearKey(), leaveTypeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                        },
                        onSuccess = {
                            it.leave?.leave_type?.name?.let {
                                // Posted only when the reply carries a leave type name. The record
                                // is stored either way, so the next pick updates it instead of
                                // creating another.
                                this.notificationIsLeave.postValue(Pair(true, it))
                            }

                            record = it
                        }
                ).addTo(disposables)
    }

    /**
     * Handles the reply the same way as a create: it stores the returned record and posts its
     * leave type name when there is one.
     */
    private fun updateLeaveType(recordId: Int, leaveTypeId: Int) {
        leaveRepository.updateLeaves(recordId, leaveTypeId).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                        },
                        onSuccess = {
                            it.leave?.leave_type?.name?.let {
                                this.notificationIsLeave.postValue(Pair(true,it))
                            }

                            record = it
                        }
                ).addTo(disposables)
    }

    fun deleteLeaveType() {

        // Without a known record id, nothing is deleted and nothing is posted. On success, the
        // working state is posted and the record is cleared, so the next postLeaveType creates a
        // new leave.
        record?.id?.let { recordId ->
            leaveRepository.deleteLeaves(recordId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {
                                handleError(it)
                            },
                            onSuccess = {
                                this.notificationIsLeave.postValue(Pair(false,""))
                                record = null
                            }
                    ).addTo(disposables)
        }

    }

}
