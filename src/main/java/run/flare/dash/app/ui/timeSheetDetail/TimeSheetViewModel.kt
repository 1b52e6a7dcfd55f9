/*
 * Backs a single day's time sheet screen. It keeps the current record for dateKey in recordData.
 * Stamp, odometer, leave, approval and custom-field changes go to repositories on the io
 * scheduler, and results come back on the main thread to be posted into LiveData. Call setUp
 * first. It seeds the worker, the record and the leave state, and it fetches the full record when
 * one with an id was passed in. Most successful calls post the returned record and then call
 * setEditButtonType, which recomputes the in and out button modes from the local worker and any
 * pending approvals.
 */
package run.flare.dash.app.ui.timeSheetDetail

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import run.flare.dash.R
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.ApprovalStatus
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.DomingerError
import run.flare.dash.app.data.model.Leave
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.model.WorkerEditingTimeSheetType
import run.flare.dash.app.data.repository.ApprovalRepository
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.data.repository.LeaveRepository
import run.flare.dash.app.data.repository.LeaveRepositoryImpl
import run.flare.dash.app.data.repository.OdometerRepository
import run.flare.dash.app.data.repository.OdometerRepositoryImpl
import run.flare.dash.app.data.repository.RecordRepository
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.Event
import run.flare.dash.app.ext.ViewModelLiveData
import run.flare.dash.app.ui.common.BaseViewModel

/**
 * dateKey names the day when there is no record id yet, and it is sent when creating a time sheet,
 * approval or leave. record is the starting record and never changes; recordData holds every later
 * version. The repositories default to their Impl classes but can be passed in.
 */
class TimeSheetViewModel(
    var dateKey: String,
    private val record: Record?,
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl(),
    private val recordRepository: RecordRepository = RecordRepositoryImpl(),
    private val odometerRepository: OdometerRepository = OdometerRepositoryImpl(),
    private val leaveRepository: LeaveRepository = LeaveRepositoryImpl(),
    private val approvalRepository: ApprovalRepository = ApprovalRepositoryImpl()
) : BaseViewModel() {

    /**
     * rawValue does not identify a constant on its own. Both ADD kinds give "add" and both EDIT
     * kinds give "edit", so compare the constants themselves to tell the two-structure modes from
     * the three-structure ones.
     */
    enum class EditButtonType(val rawValue: String) {
        TWO_TYPE_ADD("add"),
        THREE_TYPE_ADD("add"),
        TWO_TYPE_EDIT("edit"),
        THREE_TYPE_EDIT("edit"),
        APPROVAL_PENDING("approval_pending"),
        NONE("none"),
    }

    /**
     * Set while a create or update time sheet request is in flight and cleared on success or
     * error. Stamp calls made while it is set are dropped with no notice.
     */
    private var isStampProcessing = false
    /**
     * doneUpdateTimeSheet fires after create, update, odometer and custom-field saves succeed.
     * doneDeleteTimeSheet fires only after a time sheet delete.
     */
    val doneUpdateTimeSheet = singleLiveData<Event<Boolean>>()
    val doneDeleteTimeSheet = singleLiveData<Event<Boolean>>()
    /**
     * Carries error messages from onReceiveError, the update and done strings from approval calls,
     * and the already_has_leave notice.
     */
    val showNotification = singleLiveData<Event<String>>()
    /**
     * The leave in this pair always comes from the constructor record, not from recordData.
     */
    val showLeaveDialog = singleLiveData<Event<Pair<Leave?, List<LeaveType>>>>()

    val workerData = liveData<Worker>()
    val recordData = liveData<Record?>()
    /**
     * first tells whether a leave is set and second is that leave. It is reset to (false, null) in
     * setUp and after a time sheet or leave delete.
     */
    val leaveData = liveData<Pair<Boolean, Leave?>>()
    val inEditButtonTypeData = liveData<EditButtonType>()
    val outEditButtonTypeData = liveData<EditButtonType>()

    /**
     * Each error reported here becomes a notification showing the error's message text.
     */
    override fun onReceiveError(error: DomingerError) {
        showNotification.postEventValue(error.errorMessage())
    }

    /**
     * Button types are first computed from the constructor record so the screen has a state at
     * once. A record with an id is then refetched and replaces these values. A null record, or one
     * without an id, is never fetched.
     */
    fun setUp() {
        val localWorker = workerRepository.getLocalWorker()
        workerData.postValue(localWorker)
        recordData.postValue(record)
        leaveData.postValue(Pair(false, null))
        setEditButtonType(record)
        record?.id?.let { getRecord(it) }
    }

    /**
     * Uses the record passed to the constructor, not the latest recordData. It is true when
     * neither stamp is set, including when there is no record at all.
     */
    fun isShowWorkingAndLeaveView(): Boolean {
        return record?.timeSheet?.started_at == null && record?.timeSheet?.finished_at == null
    }

    /**
     * The defaults are read from recordData at call time, so passing only passCode resends the
     * current times. Times go out as epoch milliseconds, and a null date stays null.
     */
    fun createTimeSheet(
        startedAt: Date? = recordData.value?.timeSheet?.started_at,
        finishedAt: Date? = recordData.value?.timeSheet?.finished_at,
        passCode: String
    ) {
        // A second tap while a request is pending returns here, so only one stamp request runs at
        // a time.
        if (isStampProcessing) return
        isStampProcessing = true
        // Used when no record exists yet, so the day is named by dateKey. The returned record is
        // passed straight to setEditButtonType because postValue updates recordData later, and
        // reading recordData.value here would give the old record.
        recordRepository
            .createRecordTimeSheet(dateKey, startedAt?.time, finishedAt?.time, passCode)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                    isStampProcessing = false
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    doneUpdateTimeSheet.postEventValue(true)
                    isStampProcessing = false
                }
            ).addTo(disposables)
    }

    /**
     * Chooses update or create from the id in recordData. The defaults are evaluated here and
     * passed on explicitly, so createTimeSheet's own defaults are never used on this path.
     */
    fun updateTimeSheet(
        startedAt: Date? = recordData.value?.timeSheet?.started_at,
        finishedAt: Date? = recordData.value?.timeSheet?.finished_at,
        passCode: String
    ) {
        recordData.value?.id?.let {
            // This return leaves updateTimeSheet itself, not just the let block. A busy flag
            // therefore skips the create fallback as well.
            if (isStampProcessing) return

            isStampProcessing = true
            recordRepository
                .updateRecordTimeSheet(it, startedAt?.time, finishedAt?.time, passCode)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        handleError(it)
                        isStampProcessing = false
                    },
                    onSuccess = {
                        recordData.postValue(it)
                        setEditButtonType(it)
                        doneUpdateTimeSheet.postEventValue(true)
                        isStampProcessing = false
                    }
                ).addTo(disposables)
            // A record with an id is updated, never created again.
            return
        }

        // Reached only when recordData has no id. createTimeSheet checks the busy flag again.
        createTimeSheet(startedAt = startedAt, finishedAt = finishedAt, passCode = passCode)
    }

    /**
     * Does nothing without a record id and ignores isStampProcessing. On success the buttons are
     * recomputed for a null record. For a worker who cannot edit, that gives ADD on both sides.
     */
    fun deleteTimeSheet() {
        val id = recordData.value?.id ?: return

        recordRepository
            .deleteRecordTimeSheet(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(null)
                    setEditButtonType(null)
                    leaveData.postValue(Pair(false, null))
                    doneDeleteTimeSheet.postEventValue(true)
                }
            ).addTo(disposables)
    }

    /**
     * Sends the current time with the distance. Button types are not recomputed because only the
     * odometer part of the record changes.
     */
    fun updateOdometer(odometerStatusType: OdometerStatusType, distance: Int) {
        val id = recordData.value?.id ?: return

        odometerRepository
            .update(id, odometerStatusType, distance, Date())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    doneUpdateTimeSheet.postEventValue(true)
                }
            ).addTo(disposables)
    }

    /**
     * Fetches the leave types and then asks the view to open the leave dialog with them.
     */
    fun getLeaveTypeList() {
        leaveRepository
            .getLeaveTypes()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    showLeaveDialog.postEventValue(Pair(record?.leave, it))
                }
            ).addTo(disposables)
    }

    /**
     * An existing record gets its start approval updated by id. Otherwise a new approval is posted
     * for dateKey with the start time in epoch milliseconds.
     */
    fun postStartApprove(startedAt: Date, approvalReasonType: ApprovalReasonType, reasonDetail: String) {
        val id = recordData.value?.id
        if (id != null) {
            updateStartApprove(id, approvalReasonType.id, reasonDetail, startedAt)
            return
        }

        approvalRepository
            .postStartApproval(approvalReasonType.id, reasonDetail, dateKey, startedAt.time, null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    showNotification.postEventValue(DomingerApplication.instance.getString(R.string.update))
                }
            ).addTo(disposables)
    }

    /**
     * Same routing as postStartApprove, but for the finish time.
     */
    fun postFinishApprove(finishedAt: Date, approvalReasonType: ApprovalReasonType, reasonDetail: String) {
        val id = recordData.value?.id
        if (id != null) {
            updateFinishApprove(id, approvalReasonType.id, reasonDetail, finishedAt)
            return
        }

        approvalRepository
            .postFinishApproval(approvalReasonType.id, reasonDetail, dateKey, finishedAt.time, null, null)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    showNotification.postEventValue(DomingerApplication.instance.getString(R.string.update))
                }
            ).addTo(disposables)
    }

    /**
     * Sends the start time as epoch milliseconds for the given record. The refreshed record can
     * turn the in button into APPROVAL_PENDING.
     */
    fun updateStartApprove(recordId: Int, approvalReasonId: Int, approvalReasonDetail: String, startedAt: Date) {
        approvalRepository
            .updateStartApproval(recordId, approvalReasonId, approvalReasonDetail, startedAt.time)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    showNotification.postEventValue(DomingerApplication.instance.getString(R.string.update))
                }
            ).addTo(disposables)
    }

    /**
     * Finish-side counterpart of updateStartApprove. It affects the out button.
     */
    fun updateFinishApprove(recordId: Int, approvalReasonId: Int, approvalReasonDetail: String, finishedAt: Date) {
        approvalRepository
            .updateFinishApproval(recordId, approvalReasonId, approvalReasonDetail, finishedAt.time)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    showNotification.postEventValue(DomingerApplication.instance.getString(R.string.update))
                }
            ).addTo(disposables)
    }

    /**
     * On success it shows the done string rather than update. The returned record usually clears
     * the pending state of the in button.
     */
    fun cancelStartApproval(recordId: Int) {
        approvalRepository
            .cancelStartApproval(recordId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    showNotification.postEventValue(DomingerApplication.instance.getString(R.string.done))
                }
            ).addTo(disposables)
    }

    /**
     * Finish-side counterpart of cancelStartApproval.
     */
    fun cancelFinishApproval(recordId: Int) {
        approvalRepository
            .cancelFinishApproval(recordId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    showNotification.postEventValue(DomingerApplication.instance.getString(R.string.done))
                }
            ).addTo(disposables)
    }

    /**
     * Picking the leave type the record shown already has only shows a notice and sends
     * nothing. Any other choice updates the existing record or creates one for dateKey.
     */
    fun postLeaveType(leaveTypeId: Int) {
        val id = recordData.value?.leave?.leave_type?.id
        if (id == null || id != leaveTypeId) {
            // Example: if the record shown has leave type 3, picking 3 only shows the notice.
            // Picking 5 on record 12 calls updateLeaveType(12, 5). With no leave shown, id is null
            // and any choice goes through.
            val recordId = recordData.value?.id
            if (recordId != null) {
                updateLeaveType(recordId, leaveTypeId)
                return
            }

            // No record exists yet, so the leave is created for dateKey. leaveData is rebuilt from
            // the leave on the returned record.
            leaveRepository.postLeaves(dateKey, leaveTypeId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        handleError(it)
                    },
                    onSuccess = {
                        recordData.postValue(it)
                        setEditButtonType(it)
                        leaveData.postValue(Pair(it.leave != null, it.leave))
                    }
                ).addTo(disposables)
        } else {
            showNotification.postEventValue(DomingerApplication.instance.getString(R.string.already_has_leave))
        }
    }

    /**
     * Replaces the leave type on an existing record and refreshes the record, the buttons and the
     * leave state from the response.
     */
    private fun updateLeaveType(recordId: Int, leaveTypeId: Int) {
        leaveRepository
            .updateLeaves(recordId, leaveTypeId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    leaveData.postValue(Pair(it.leave != null, it.leave))
                }
            ).addTo(disposables)
    }

    /**
     * On success both leaveData and recordData are cleared, but setEditButtonType is not called,
     * so the button types keep their last values. Id-based calls do nothing until a new record
     * arrives.
     */
    fun deleteLeaveType() {
        val id = recordData.value?.id ?: return

        leaveRepository
            .deleteLeaves(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    leaveData.postValue(Pair(false, null))
                    recordData.postValue(null)
                }
            ).addTo(disposables)
    }

    /**
     * Does nothing without a record id. The whole property list is sent, and the record returned
     * replaces the current one.
     */
    fun postCustomField(customFieldPropertyList: List<CustomFieldProperty>) {
        val id = recordData.value?.id ?: return

        recordRepository
            .updateRecordCustomField(id, customFieldPropertyList)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    recordData.postValue(it)
                    setEditButtonType(it)
                    doneUpdateTimeSheet.postEventValue(true)
                }
            ).addTo(disposables)
    }

    /**
     * leaveData is posted before recordData, so observers of the record see the matching leave
     * state.
     */
    private fun getRecord(id: Int) {
        recordRepository
            .getRecord(id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    handleError(it)
                },
                onSuccess = {
                    leaveData.postValue(Pair(it.leave != null, it.leave))
                    recordData.postValue(it)
                    setEditButtonType(it)
                }
            ).addTo(disposables)
    }

    /**
     * Works in two steps. First it picks a base mode from the worker's structure type and editing
     * permission. Then any pending approval overrides each side. Example: for a two-structure
     * worker who cannot edit, with started_at set and finished_at null, in is NONE and out is
     * TWO_TYPE_ADD. A pending approval with finished_at then makes out APPROVAL_PENDING.
     */
    private fun setEditButtonType(record: Record?) {
        var inEditButtonType = EditButtonType.NONE
        var outEditButtonType = EditButtonType.NONE
        // The worker is read from the repository on each call, not from workerData.
        val worker = workerRepository.getLocalWorker()
        if (worker.isTwoStructureType()) {
            when (worker.workerEditingTimeSheetType) {
                WorkerEditingTimeSheetType.ENABLED -> {
                    inEditButtonType = EditButtonType.TWO_TYPE_EDIT
                    outEditButtonType = EditButtonType.TWO_TYPE_EDIT
                }
                WorkerEditingTimeSheetType.DISABLED -> {
                    // Without edit permission, only a stamp that is still empty can be added. A
                    // stamp already set shows no button.
                    inEditButtonType = if (record?.timeSheet?.started_at == null) EditButtonType.TWO_TYPE_ADD else EditButtonType.NONE
                    outEditButtonType = if (record?.timeSheet?.finished_at == null) EditButtonType.TWO_TYPE_ADD else EditButtonType.NONE
                }
            }
        } else {
            when (worker.workerEditingTimeSheetType) {
                WorkerEditingTimeSheetType.ENABLED -> {
                    inEditButtonType = EditButtonType.THREE_TYPE_EDIT
                    outEditButtonType = EditButtonType.THREE_TYPE_EDIT
                }
                WorkerEditingTimeSheetType.DISABLED -> {
                    inEditButtonType = if (record?.timeSheet?.started_at == null) EditButtonType.THREE_TYPE_ADD else EditButtonType.NONE
                    outEditButtonType = if (record?.timeSheet?.finished_at == null) EditButtonType.THREE_TYPE_ADD else EditButtonType.NONE
                }
            }
        }

        var isStartApproving = false
        var isFinishApproving = false

        // One approval can mark both sides when it has both times. Approvals that are not PENDING
        // are ignored.
        record?.approvals?.forEach {
            if (it.status == ApprovalStatus.PENDING && it.started_at != null) {
                isStartApproving = true
            }
            if (it.status == ApprovalStatus.PENDING && it.finished_at != null) {
                isFinishApproving = true
            }
        }

        // The pending override applies whatever the edit permission and base mode are.
        inEditButtonType = if (isStartApproving) EditButtonType.APPROVAL_PENDING else inEditButtonType
        outEditButtonType = if (isFinishApproving) EditButtonType.APPROVAL_PENDING else outEditButtonType

        // Both values are posted on every call, even when they are unchanged.
        inEditButtonTypeData.postValue(inEditButtonType)
        outEditButtonTypeData.postValue(outEditButtonType)
    }

    /**
     * Builds a markup string with br, b and font tags from the filled-in custom fields. Only
     * checkbox and text components are read. Groups, and components within a group, that have no
     * content are left out. Example: group A with text component Note = "hi" gives the heading for
     * A, then "<font color=\"#000000\"> - Note</font><br>hi<br>".
     */
    fun getCustomFiledString(customFieldGroupList: List<CustomFieldGroup>): String {
        var customFieldString = ""
        customFieldGroupList.forEach { customFieldGroup ->
            var subCustomFieldString = ""
            customFieldGroup.custom_field.componentWrappers?.forEach { componentWrapper ->
                when {
                    componentWrapper.isCheckboxComponent() -> {
                        // Null properties leave propertyString empty, so the component is skipped.
                        val properties = componentWrapper.getCheckbox_component()?.properties
                        var propertyString = ""
                        properties?.forEach { property ->
                            if (property.checkbox_value == true) {
                                if (propertyString.isNotEmpty()) {
                                    propertyString += ", "
                                }
                                propertyString += property.label
                            }
                        }

                        if (propertyString.isNotEmpty()) {
                            // The separator goes only between components, so the first component
                            // in a group has no leading break.
                            if (subCustomFieldString.isNotEmpty()) {
                                subCustomFieldString += "<br>"
                            }
                            subCustomFieldString += "<font color=\"#000000\"> - " + componentWrapper.title + "</font><br>"
                            subCustomFieldString += propertyString
                        }
                    }
                    componentWrapper.isTextComponent() -> {
                        // A missing component, property or value counts as empty text, and the
                        // component is skipped.
                        val text = componentWrapper.getText_component()?.property?.text_value ?: ""
                        if (text.isNotEmpty()) {
                            if (subCustomFieldString.isNotEmpty()) {
                                subCustomFieldString += "<br>"
                            }
                            subCustomFieldString += "<font color=\"#000000\"> - " + componentWrapper.title + "</font><br>"
                            subCustomFieldString += text
                        }
                    }
                }
            }

            if (subCustomFieldString.isNotEmpty()) {
                // Groups are joined with "<br>", and each group also ends with "<br>", so
                // consecutive groups are separated by two breaks.
                if (customFieldString.isNotEmpty()) {
                    customFieldString += "<br>"
                }
                // The heading shows the group name in 【】 brackets, then the timing label in
                // parentheses, coloured with the timing's colour code.
                customFieldString += "<b><font color=\"#2c2c2c\" >【" + customFieldGroup.name + "】</font>" +
                    "<font color=" + customFieldGroup.timing.titleColorCode() + " >(" + customFieldGroup.timing.titleLabel(DomingerApplication.instance) + ")</font></b><br>"
                customFieldString += subCustomFieldString + "<br>"
            }
        }
        return customFieldString
    }
}
