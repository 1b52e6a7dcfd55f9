/*
 * Tracks a Monday-to-Sunday week and the current calendar month as date ranges, fetches record
 * summaries for both along with incomplete records, and publishes the results through single-event
 * live data. setMinAndMaxDate seeds the ranges from today. setLastWeek and setNextWeek shift only
 * the weekly range and then call getRecordSummary, which fills the summary fields before it posts
 * its notification. checkTimeSheet separately loads one day's records and ignores overlapping
 * calls. Request failures go to handleError, while onReceiveError shows a message and, on an
 * unauthorized status, resets the stored session and opens login.
 */
package run.flare.dash.app.ui.weeklyAttendanceList

import android.content.Intent

import com.orhanobut.hawk.Hawk

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.Date

import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.RecordSummary
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.repository.RecordRepository
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ext.ViewModelLiveData
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ui.common.BaseViewModel
import run.flare.dash.app.ui.login.LoginActivity

class WeeklyAttendanceListViewModel(
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl(),
    private val recordRepository: RecordRepository = RecordRepositoryImpl()
) : BaseViewModel() {
    /**
     * Set only together with monthlyRecordSummary and inCompleteRecordList in getRecordSummary's
     * success callback, and stays null until the first summary load succeeds.
     */
    var weeklyRecordSummary: RecordSummary? = null
    var monthlyRecordSummary: RecordSummary? = null
    val shownNotification: ViewModelLiveData<Event<String>> = singleLiveData()
    val notifyGetTimeSheetSummary: ViewModelLiveData<Event<Boolean>> = singleLiveData()
    val notifyGetRecords: ViewModelLiveData<Event<Pair<String, List<Record>>>> = singleLiveData()
    val worker: Worker = workerRepository.getLocalWorker()
    var inCompleteRecordList: List<Record> = emptyList()
    /**
     * True while a checkTimeSheet request is in flight and cleared in both its success and error
     * callbacks, so further calls are ignored until the pending one finishes.
     */
    private var isCheckTimeSheet = false
    //region Handle Weekly
    var weeklyMinDate = Date()
    var weeklyMaxDate = Date()
    var monthlyMinDate = Date()
    var monthlyMaxDate = Date()
    //endregion
    override fun onReceiveError(error: DomingerError) {
        shownNotification.postEventValue(error.errorMessage())
        // Unauthorized: clear the stored session and return to login
        if (error.statusCode == DomingerError.unauthorizedCode) {
            val instance = DomingerApplication.instance
            Hawk.put(Constant.HAWK_ACCESS_TOKEN, "")
            Hawk.put(Constant.HAWK_USER_ID, Int.MIN_VALUE)
            // Started from the application context rather than from an activity, so Android needs
            // FLAG_ACTIVITY_NEW_TASK to launch it.
            instance.startActivity(LoginActivity.createIntent(instance, false).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        }
    }

    /**
     * check time sheet
     * */
    fun checkTimeSheet(date: Date) {
        if (isCheckTimeSheet) {
            return
        }
        isCheckTimeSheet = true
        // Start and end are the same day key, so the query covers a single day, and the observer
        // receives that key paired with the returned list.
        recordRepository
            .getMinorRecordList(date.toStringDayMonthYearKey(), date.toStringDayMonthYearKey())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    notifyGetRecords.postEventValue(Pair(date.toStringDayMonthYearKey(), it))
                    isCheckTimeSheet = false
                },
                onError = {
                    handleError(it)
                    isCheckTimeSheet = false
                }
            ).addTo(disposables)
    }

    /**
     * set min and max date
     * */
    fun setMinAndMaxDate() {
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_WEEK)

        // DAY_OF_WEEK runs from Sunday=1 to Saturday=7, so only Sunday takes this branch: the week
        // ends today and starts six days earlier, on Monday.
        if (day < 2) {
            weeklyMaxDate = calendar.time
            calendar.add(Calendar.DAY_OF_MONTH, -6)
            weeklyMinDate = calendar.time
        } else {
            // Other days jump forward to Sunday and back to Monday. For example, Wednesday (4)
            // adds 8 - 4 = 4 days for the max and 2 - 4 = -2 days for the min.
            calendar.add(Calendar.DAY_OF_MONTH, 8 - day)
            weeklyMaxDate = calendar.time
            // The calendar was moved to compute the max, so it is reset to now before the min is
            // computed.
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_MONTH, 2 - day)
            weeklyMinDate = calendar.time
        }
        val newCal = Calendar.getInstance()
        val lastDayOfMonth = newCal.getActualMaximum(Calendar.DAY_OF_MONTH)

        val dayOfMonth = newCal.get(Calendar.DAY_OF_MONTH)
        calendar.time = Date()
        // Month bounds are offsets from today. For example, on the 12th of a 30-day month, adding
        // 30 - 12 = 18 gives the 30th, and adding 1 - 12 = -11 gives the 1st.
        calendar.add(Calendar.DAY_OF_MONTH, lastDayOfMonth - dayOfMonth)
        monthlyMaxDate = calendar.time

        calendar.time = Date()
        calendar.add(Calendar.DAY_OF_MONTH, 1 - dayOfMonth)
        monthlyMinDate = calendar.time
    }

    /**
     * Moves both weekly bounds back seven days and refetches, while the monthly range stays as
     * setMinAndMaxDate left it.
     */
    fun setLastWeek() {
        val calendar = Calendar.getInstance()
        calendar.time = weeklyMinDate
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        weeklyMinDate = calendar.time
        calendar.time = weeklyMaxDate
        calendar.add(Calendar.DAY_OF_MONTH, -7)
        weeklyMaxDate = calendar.time
        this.getRecordSummary()
    }

    /**
     * Mirrors setLastWeek, moving the week forward seven days before refetching.
     */
    fun setNextWeek() {
        val calendar = Calendar.getInstance()
        calendar.time = weeklyMinDate
        calendar.add(Calendar.DAY_OF_MONTH, 7)
        weeklyMinDate = calendar.time
        calendar.time = weeklyMaxDate
        calendar.add(Calendar.DAY_OF_MONTH, 7)
        weeklyMaxDate = calendar.time
        this.getRecordSummary()
    }

    fun getRecordSummary() {
        // Zip waits for all three requests and fails as a whole if any one fails, so the three
        // fields only change together. They are assigned before the notification is posted, so
        // observers read the new values.
        Singles.zip(
            recordRepository.getRecordSummary(weeklyMinDate, weeklyMaxDate),
            recordRepository.getRecordSummary(monthlyMinDate, monthlyMaxDate),
            recordRepository.getIncompleteRecord()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { handleError(it) },
                onSuccess = { (weekly, monthly, records) ->
                    weeklyRecordSummary = weekly
                    monthlyRecordSummary = monthly
                    inCompleteRecordList = records
                    notifyGetTimeSheetSummary.postEventValue(true)
                }
            ).addTo(disposables)
    }
}
