/*
 * Drives the home screen's attendance flow: it loads the worker, their status and the approver
 * regions, then posts work start, finish and skip stamps either directly or through an approver
 * passcode, or files start and finish approval requests that may carry an odometer reading. Each
 * request runs on the io scheduler and is observed on the main thread, and its result reaches the
 * screen through the public LiveData fields and Event wrappers. Three pieces of state are shared
 * across calls: todayRecord for the odometer check, the worker LiveData for the GPS tracking
 * policy and the analytics user id, and isStampProcessing against repeated taps. A stamp that
 * returns a record usually triggers a device setting post and a custom field dialog for the
 * matching timing. Saving the check-out fields then asks for attendance confirmation. getData
 * should run first, because until it succeeds worker.value is null, every policy check falls back
 * to NEVER and both analytics methods do nothing.
 */
package run.flare.dash.app.ui.home

import android.content.Intent

import com.orhanobut.hawk.Hawk

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Date

import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.data.model.CustomFieldGroupType
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.LocationData
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.model.WorkerPolicyGpsTrackingType
import run.flare.dash.app.data.model.WorkerStatus
import run.flare.dash.app.data.repository.ApprovalRepository
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.data.repository.ApproverRepository
import run.flare.dash.app.data.repository.ApproverRepositoryImpl
import run.flare.dash.app.data.repository.LoginRepository
import run.flare.dash.app.data.repository.LoginRepositoryImpl
import run.flare.dash.app.data.repository.OdometerRepository
import run.flare.dash.app.data.repository.OdometerRepositoryImpl
import run.flare.dash.app.data.repository.RecordRepository
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ext.ViewModelLiveData
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.manager.LocationManager
import run.flare.dash.app.ui.common.BaseViewModel
import run.flare.dash.app.ui.common.StampDialogType
import run.flare.dash.app.ui.common.dialog.ApproverInputPasswordDialog
import run.flare.dash.app.ui.login.LoginActivity
import run.flare.dash.flareAnalytics.FlareAnalyticsConstant
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsConnectListener
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

import timber.log.Timber

/**
 * Every repository has a default implementation, so the screen can build the view model with no
 * arguments. Other repositories can be passed in place of the defaults.
 */
class HomeViewModel(
        private val loginRepository: LoginRepository = LoginRepositoryImpl(),
        private val workerRepository: WorkerRepository = WorkerRepositoryImpl(),
        private val recordRepository: RecordRepository = RecordRepositoryImpl(),
        private val approverRepository: ApproverRepository = ApproverRepositoryImpl(),
        private val approvalRepository: ApprovalRepository = ApprovalRepositoryImpl(),
        private val odometerRepository: OdometerRepository = OdometerRepositoryImpl()
) :
        BaseViewModel() {

    /**
     * public variables
     */
    val showNotification = singleLiveData<Event<String>>()
    /**
     * Posted only by postCustomField, after check-out custom fields are saved, and it carries the
     * record the server returned.
     */
    val showAttendanceConfirm = singleLiveData<Event<Record>>()
    /**
     * Carries the freshly fetched status together with the exact location it was fetched for,
     * which may be null. The dialog can then pass that same location back into a stamp call.
     */
    val showWorkFlowDialog = singleLiveData<Event<Pair<WorkerStatus, LocationData?>>>()
    /**
     * The list holds only the record's CHECKIN-timed groups, and it is posted only when there is
     * at least one.
     */
    val showCheckInCustomField = singleLiveData<Event<Pair<Record, List<CustomFieldGroup>>>>()
    /**
     * The list holds only the record's CHECKOUT-timed groups, and it is posted only when there is
     * at least one.
     */
    val showCheckOutCustomField = singleLiveData<Event<Pair<Record, List<CustomFieldGroup>>>>()
    /**
     * Posted after each successful getData with whatever list the server returns, so an empty list
     * also reaches the observer.
     */
    val showIncompleteTimeSheetBanner = singleLiveData<Event<List<Record>>>()
    /**
     * Updated by every status fetch and by every successful stamp, including skip.
     */
    val workerStatus = liveData<WorkerStatus>()
    /**
     * Written only by getData. The stamp paths read its policy, and both analytics methods read
     * its id.
     */
    val worker = liveData<Worker>()

    /**
     * private variables
     */
    private var todayRecord: Record? = null
    /**
     * Guards the five direct stamp calls (start, finish, their approver variants, and skip)
     * against double taps. It is set before the request and cleared in both onError and onSuccess.
     * A call made while a request is in flight returns silently. The approval requests and
     * postCustomField do not check it.
     */
    private var isStampProcessing = false

    /**
     * Every error's message is shown first, including the unauthorized case, before the session is
     * cleared.
     */
    override fun onReceiveError(error: DomingerError) {
        showNotification.postEventValue(error.errorMessage())
        // 401: clear the stored session and go back to login
        if (error.statusCode == DomingerError.unauthorizedCode) {
            val context = DomingerApplication.instance
            Hawk.put(Constant.HAWK_ACCESS_TOKEN, "")
            Hawk.put(Constant.HAWK_USER_ID, Int.MIN_VALUE)
            // Started from the application context, outside any activity, so it needs a new task.
            context.startActivity(LoginActivity.createIntent(context, isSwitchAccount = false).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /*
    * API Request
    *
     */
    fun isLogin() = loginRepository.isLogin()

    /**
     * The floor is the check-in odometer of todayRecord. If there is no record or no check-in
     * reading, the floor is 0. For example, with a check-in distance of 1200, the value 1199 gives
     * false and 1200 gives true; with no record, any value of 0 or more gives true.
     */
    fun canPostCheckOutOdometer(distance: Int) = distance >= (todayRecord?.checkInOdometer()?.distance ?: 0)

    /**
     * All three requests must succeed. If any one fails, handleError receives the error, nothing
     * is posted and no Hawk value is written. The incomplete timesheet fetch and the analytics
     * setup run only after this success.
     */
    fun getData() {
        Singles
                .zip(
                        workerRepository.getWorker(false),
                        workerRepository.getStatus(),
                        approverRepository.getApproverRegions()
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = { (worker, workerStatus, regions) ->
                            // Set at once, so that setUpFlareAnalytics below reads this worker.
                            this.worker.setValue(worker)
                            this.workerStatus.postValue(workerStatus)
                            Hawk.put(Constant.HAWK_USER_REGION_LIST, regions)
                            getIncompleteTimeSheetList()
                            setUpFlareAnalytics()
                        }
                )
                .addTo(disposables)
    }

    /**
     * Fails on its own. A failure here is passed to handleError but does not undo what getData
     * already posted.
     */
    private fun getIncompleteTimeSheetList() {
        recordRepository.getIncompleteRecord()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = {
                            showIncompleteTimeSheetBanner.postEventValue(it)
                        }
                )
                .addTo(disposables)
    }

    /**
     * The status is fetched for the current position, if there is one. The same locationData is
     * handed on with the status, so the chosen stamp uses the position that was checked. Its
     * record becomes todayRecord, so a Home opened after the check-in still has the check-in
     * odometer to check the check-out reading against.
     */
    fun getStatusForWorkStamp(locationData: LocationData?) {
        // With no location, both coordinates are sent as null. The order of the three success
        // steps means that todayRecord is already set when the dialog event fires.
        workerRepository.getStatus(latitude = locationData?.latitude, longitude = locationData?.longitude)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = {
                            todayRecord = it.record
                            showWorkFlowDialog.postEventValue(Pair(it, locationData))
                            workerStatus.postValue(it)
                        }
                )
                .addTo(disposables)
    }

    /**
     * Refreshes only workerStatus. Unlike getStatusForWorkStamp, it leaves todayRecord alone and
     * opens no dialog, which is why the approval request paths use it.
     */
    fun getStatus() {
        workerRepository.getStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = {
                            workerStatus.postValue(it)
                        }
                )
                .addTo(disposables)
    }

    /**
     * Only connects; tracking is not started here. Both listener callbacks are empty, so the
     * connect result is dropped, and nothing happens while the worker or its id is null.
     */
    private fun setUpFlareAnalytics() {
        // The id is turned into the analytics user id. The same string is used again by
        // startFlareAnalyticsTracking when it checks for an existing connection.
        worker.value?.id?.let { id ->
            FlareAnalyticsManager.connect(
                    context = DomingerApplication.instance,
                    appCode = FlareAnalyticsConstant.APPLICATION_CODE,
                    appUserId = id.toString(),
                    listener = object : FlareAnalyticsConnectListener {
                        override fun success() {
                        }

                        override fun error(throwable: Throwable) {
                        }
                    })
        }
    }

    /**
     * If no connection exists for this worker id, it connects first and starts tracking only from
     * the success callback. If one exists, it starts at once.
     */
    fun startFlareAnalyticsTracking() {
        worker.value?.id?.let { id ->
            if (FlareAnalyticsManager.isConnect(DomingerApplication.instance, id.toString()).not()) {
                FlareAnalyticsManager.connect(
                        context = DomingerApplication.instance,
                        appCode = FlareAnalyticsConstant.APPLICATION_CODE,
                        appUserId = id.toString(),
                        listener = object : FlareAnalyticsConnectListener {
                            // Tracking and activity detection start only after the connect has
                            // succeeded.
                            override fun success() {
                                FlareAnalyticsManager.startTracking(DomingerApplication.instance)
                                FlareAnalyticsManager.startDetectedActivity(DomingerApplication.instance)
                            }

                            // A failed connect is only logged. Tracking stays off and the user is
                            // not told.
                            override fun error(throwable: Throwable) {
                                Timber.d(throwable.toString())
                            }
                        }
                )
            } else {
                FlareAnalyticsManager.startTracking(DomingerApplication.instance)
                FlareAnalyticsManager.startDetectedActivity(DomingerApplication.instance)
            }
        }
    }

    /**
     * The stamp time is the device clock at the moment of the call. The repository takes longitude
     * before latitude. The guard flag is cleared before the follow-up steps run, so a new stamp
     * can start while the device setting and custom field steps are still pending.
     */
    fun postWorkStart(distance: Int? = null, locationData: LocationData?) {
        if (isStampProcessing) return
        isStampProcessing = true
        workerRepository.postWorkStart(Date(), locationData?.longitude, locationData?.latitude, distance)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                            isStampProcessing = false
                        },
                        onSuccess = {
                            workerStatus.postValue(it)
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.start_work))
                            isStampProcessing = false
                            it.record?.let { record ->
                                todayRecord = record
                                // At check-in, location and analytics tracking stop only for the
                                // NEVER policy. NEVER is also the fallback when getData has not
                                // loaded the worker, so any other policy keeps tracking running.
                                when (worker.value?.workerPolicy?.workerPolicyGpsTrackingType
                                        ?: WorkerPolicyGpsTrackingType.NEVER) {
                                    WorkerPolicyGpsTrackingType.NEVER -> {
                                        LocationManager.stopLocation()
                                        FlareAnalyticsManager.stopTracking(DomingerApplication.instance)
                                    }
                                    else -> {
                                        //do nothing
                                    }
                                }
                                // Runs only when the response has a record, so the device setting
                                // always has a non-null id on this path.
                                postDeviceSetting(recordId = record.id)
                                // Opens the check-in fields only if the record has CHECKIN-timed
                                // groups.
                                showCustomFieldGroup(StampDialogType.CHECK_IN, record)
                            }

                        }

                )
                .addTo(disposables)
    }

    /**
     * Mirrors postWorkStart. The differences are that the custom field step depends on the record,
     * while the device setting and the policy check run even when the response has no record.
     */
    fun postWorkFinish(distance: Int? = null, locationData: LocationData?) {
        if (isStampProcessing) return
        isStampProcessing = true
        workerRepository.postWorkFinish(Date(), locationData?.longitude, locationData?.latitude, distance)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                            isStampProcessing = false
                        },
                        onSuccess = {
                            workerStatus.postValue(it)
                            isStampProcessing = false
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.finish_work))
                            it.record?.let { record ->
                                todayRecord = record
                                // postCustomField for these fields then leads to
                                // showAttendanceConfirm.
                                showCustomFieldGroup(StampDialogType.CHECK_OUT, record)
                            }
                            postDeviceSetting(recordId = it.record?.id)
                            when (worker.value?.workerPolicy?.workerPolicyGpsTrackingType
                                    ?: WorkerPolicyGpsTrackingType.NEVER) {
                                // At finish, tracking is kept only under ALWAYS. Every other
                                // policy, and the NEVER fallback when there is no worker, falls
                                // through and stops it.
                                WorkerPolicyGpsTrackingType.ALWAYS -> {
                                    //do nothing
                                }
                                else -> {
                                    LocationManager.stopLocation()
                                    FlareAnalyticsManager.stopTracking(DomingerApplication.instance)
                                }
                            }
                        }
                )
                .addTo(disposables)
    }

    /**
     * Uses the caller's date instead of the current time, and it needs the approver's passcode.
     * The dialog is dismissed only on success, so after an error it stays open for another try
     * while the guard flag is cleared again.
     */
    fun postApproveWorkStart(dialog: ApproverInputPasswordDialog, passCode: String, date: Date, distance: Int? = null, locationData: LocationData?) {
        if (isStampProcessing) return
        isStampProcessing = true
        workerRepository.postApproveWorkStart(passCode, date, locationData?.longitude, locationData?.latitude, distance)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                            isStampProcessing = false
                        },
                        onSuccess = {
                            dialog.dismiss()
                            workerStatus.postValue(it)
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.start_work))
                            isStampProcessing = false
                            it.record?.let { record ->
                                todayRecord = record
                                // Here the device setting is posted before the policy check, while
                                // postWorkStart posts it after. Neither step depends on the other.
                                postDeviceSetting(recordId = record.id)
                                // Same rule as postWorkStart: only NEVER, or a worker that is not
                                // loaded, stops tracking at check-in.
                                when (worker.value?.workerPolicy?.workerPolicyGpsTrackingType
                                        ?: WorkerPolicyGpsTrackingType.NEVER) {
                                    // With NEVER, tracking is stopped just as in postWorkStart.
                                    WorkerPolicyGpsTrackingType.NEVER -> {
                                        LocationManager.stopLocation()
                                        FlareAnalyticsManager.stopTracking(DomingerApplication.instance)
                                    }
                                    else -> {
                                        //do nothing
                                    }
                                }
                                // Opens the check-in fields only if the record has CHECKIN-timed
                                // groups.
                                showCustomFieldGroup(StampDialogType.CHECK_IN, record)
                            }
                        }
                )
                .addTo(disposables)
    }

    /**
     * The approver counterpart of postWorkFinish. The passcode and the caller's date replace the
     * current time, and the dialog is dismissed only on success.
     */
    fun postApproveWorkFinish(dialog: ApproverInputPasswordDialog, passCode: String, date: Date, distance: Int? = null, locationData: LocationData?) {
        if (isStampProcessing) return
        isStampProcessing = true
        workerRepository.postApproveWorkFinish(passCode, date, locationData?.longitude, locationData?.latitude, distance)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                            isStampProcessing = false
                        },
                        onSuccess = {
                            dialog.dismiss()
                            isStampProcessing = false
                            workerStatus.postValue(it)
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.finish_work))
                            it.record?.let { record ->
                                todayRecord = record
                                // Opens the check-out fields only if the record has CHECKOUT-timed
                                // groups.
                                showCustomFieldGroup(StampDialogType.CHECK_OUT, record)
                            }
                            postDeviceSetting(recordId = it.record?.id)
                            when (worker.value?.workerPolicy?.workerPolicyGpsTrackingType
                                    ?: WorkerPolicyGpsTrackingType.NEVER) {
                                // As with the other finish paths, only ALWAYS keeps tracking
                                // running.
                                WorkerPolicyGpsTrackingType.ALWAYS -> {
                                    //do nothing
                                }
                                else -> {
                                    LocationManager.stopLocation()
                                    FlareAnalyticsManager.stopTracking(DomingerApplication.instance)
                                }
                            }
                        }
                )
                .addTo(disposables)

    }

    /**
     * The status is the only result used. todayRecord is not changed, and no device setting or
     * custom field step runs.
     */
    fun postWorkSkip() {
        if (isStampProcessing) return
        isStampProcessing = true
        workerRepository.postWorkSkip()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            handleError(it)
                            isStampProcessing = false
                        },
                        onSuccess = {
                            isStampProcessing = false
                            workerStatus.postValue(it)
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.done))
                            when (worker.value?.workerPolicy?.workerPolicyGpsTrackingType
                                    ?: WorkerPolicyGpsTrackingType.NEVER) {
                                // Skip follows the finish rule: tracking stops unless the policy
                                // is ALWAYS.
                                WorkerPolicyGpsTrackingType.ALWAYS -> {
                                    //do nothing
                                }
                                else -> {
                                    LocationManager.stopLocation()
                                    FlareAnalyticsManager.stopTracking(DomingerApplication.instance)
                                }
                            }
                        }
                )
                .addTo(disposables)
    }

    /**
     * Does not check or set isStampProcessing. The time is sent twice, as a day key and as epoch
     * milliseconds. If the odometer update fails after the approval call succeeded, the error goes
     * to handleError and none of the success steps run.
     */
    fun postStartApproveRequest(startedAt: Date, approvalReasonType: ApprovalReasonType, reasonDetail: String, distance: Int?, locationData: LocationData?) {
        approvalRepository
                .postStartApproval(approvalReasonType.id, reasonDetail, startedAt.toStringDayMonthYearKey(), startedAt.time, locationData?.longitude, locationData?.latitude)
                .flatMap {
                    // The odometer update runs only when the returned record has an id and a
                    // distance was given, and its result then replaces the approval's record
                    // downstream. For example, id 42 and distance 1500 lead to an update of record
                    // 42 with WORK_START, 1500 and startedAt. A null id or a null distance passes
                    // the record through unchanged.
                    when {
                        // Without an id there is no record to attach the odometer to, so the
                        // approval result is passed on as it is.
                        it.id == null -> Single.just(it)
                        // With no odometer reading, the approval result is passed on as it is.
                        distance == null -> Single.just(it)
                        else -> odometerRepository.update(it.id, type = OdometerStatusType.WORK_START, distance = distance, actionedAt = startedAt)
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = {
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.done))
                            getStatus()
                            todayRecord = it
                            postDeviceSetting(recordId = it.id)
                            showCustomFieldGroup(StampDialogType.CHECK_IN, it)
                        }
                )
                .addTo(disposables)
    }


    /**
     * Mirrors postStartApproveRequest with WORK_FINISH. Unlike the start request, it applies the
     * tracking policy and posts no device setting.
     */
    fun postFinishApproveRequest(finishedAt: Date, approvalReasonType: ApprovalReasonType, reasonDetail: String, distance: Int?, locationData: LocationData?) {
        approvalRepository
                .postFinishApproval(approvalReasonType.id, reasonDetail, finishedAt.toStringDayMonthYearKey(), finishedAt.time, locationData?.longitude, locationData?.latitude)
                .flatMap {
                    // Same rule as the start request: the odometer update runs only when there is
                    // both a record id and a distance.
                    when {
                        // Without an id there is no record to attach the odometer to, so the
                        // approval result is passed on as it is.
                        it.id == null -> Single.just(it)
                        // With no odometer reading, the approval result is passed on as it is.
                        distance == null -> Single.just(it)
                        else -> odometerRepository.update(
                                recordId = it.id,
                                type = OdometerStatusType.WORK_FINISH,
                                distance = distance,
                                actionedAt = finishedAt
                        )
                    }
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = {
                            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.done))
                            getStatus()
                            when (worker.value?.workerPolicy?.workerPolicyGpsTrackingType
                                    ?: WorkerPolicyGpsTrackingType.NEVER) {
                                // Only ALWAYS keeps tracking running after a finish approval
                                // request.
                                WorkerPolicyGpsTrackingType.ALWAYS -> {
                                    //do nothing
                                }
                                else -> {
                                    // Any policy other than ALWAYS, including the fallback when
                                    // there is no worker, stops location and analytics tracking
                                    // here.
                                    LocationManager.stopLocation()
                                    FlareAnalyticsManager.stopTracking(DomingerApplication.instance)
                                }
                            }
                            todayRecord = it
                            showCustomFieldGroup(StampDialogType.CHECK_OUT, it)
                        }
                )
                .addTo(disposables)
    }

    /**
     * It is not guarded by isStampProcessing. The stamp type decides only what happens after the
     * save succeeds.
     */
    fun postCustomField(stampDialogType: StampDialogType, recordId: Int, customFieldPropertyList: List<CustomFieldProperty>) {
        recordRepository.updateRecordCustomField(recordId, customFieldPropertyList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { handleError(it) },
                        onSuccess = {
                            when (stampDialogType) {
                                // Nothing follows a check-in save.
                                StampDialogType.CHECK_IN -> {
                                    //do nothing
                                }
                                // After check-out fields are saved, the returned record goes to
                                // showAttendanceConfirm.
                                StampDialogType.CHECK_OUT -> {
                                    // The record posted here is the one returned by the save, not
                                    // the record the dialog was opened with.
                                    showAttendanceConfirm.postEventValue(it)
                                }
                            }
                        }
                )
                .addTo(disposables)
    }

    /**
     * Filters the record's groups by timing and posts an event only if at least one group matches,
     * so a record with no matching groups opens no dialog. For example, groups timed CHECKIN,
     * CHECKOUT and CHECKIN give two groups for CHECK_IN and one for CHECK_OUT.
     */
    private fun showCustomFieldGroup(stampType: StampDialogType, record: Record) {
        when (stampType) {
            // Only CHECKIN-timed groups are kept for the check-in dialog.
            StampDialogType.CHECK_IN -> {
                val data = record.customFieldGroups.filter { it.timing == CustomFieldGroupType.CHECKIN }
                if (data.isNotEmpty()) {
                    showCheckInCustomField.postEventValue(Pair(record, data))
                }
            }
            // Only CHECKOUT-timed groups are kept for the check-out dialog.
            StampDialogType.CHECK_OUT -> {
                val data = record.customFieldGroups.filter { it.timing == CustomFieldGroupType.CHECKOUT }
                if (data.isNotEmpty()) {
                    showCheckOutCustomField.postEventValue(Pair(record, data))
                }
            }
            else -> {
                //do nothing
            }
        }
    }

    /**
     * Fire and forget. Errors only go to the log and skip handleError, so a failure here shows no
     * notification and never leads back to login. The finish paths can pass a null id.
     */
    private fun postDeviceSetting(recordId: Int?) {
        workerRepository.postDeviceSetting(recordId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            Timber.d(it.toString())
                        },
                        onSuccess = {
                            Timber.d("success")
                        }
                )
                .addTo(disposables)
    }
}
