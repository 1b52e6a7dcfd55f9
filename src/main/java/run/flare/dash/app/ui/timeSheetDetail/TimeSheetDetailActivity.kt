/*
 * Shows one day's time sheet for a worker and lets them add or change check-in and check-out
 * times, odometer readings, leave and custom fields. The activity reads a date key and an optional
 * Record from its launch intent and hands them to TimeSheetViewModel through a factory. It then
 * draws an empty screen, subscribes to the view model's LiveData and only then calls setUp, so
 * later redraws come from recordData, leaveData and the two edit-button types. Taps on the in and
 * out edit buttons are routed by the current EditButtonType into chains of dialogs whose confirm
 * paths end in a view model call, and results come back as one-shot events that show a Snackbar or
 * reset the view.
 */
package run.flare.dash.app.ui.timeSheetDetail

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProviders

import com.google.android.material.snackbar.Snackbar

import java.util.Date

import kotlinx.android.synthetic.main.activity_time_sheet.*

import run.flare.dash.R
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.ApprovalStatus
import run.flare.dash.app.data.model.CustomField
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.WorkerEditingTimeSheetType
import run.flare.dash.app.data.model.WorkerPolicyDistanceSourceType
import run.flare.dash.app.ext.observe
import run.flare.dash.app.ext.observeUnhandledEvent
import run.flare.dash.app.ext.toDate
import run.flare.dash.app.ext.toOnlyMinoritySecond
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ext.toTimeString
import run.flare.dash.app.ui.BaseActivity
import run.flare.dash.app.ui.common.StampDialogType
import run.flare.dash.app.ui.common.dialog.ApproverInputPasswordDialog
import run.flare.dash.app.ui.common.dialog.ApproverInputPasswordDialogListener
import run.flare.dash.app.ui.common.dialog.CustomFiledDialog.CustomFiledDialog
import run.flare.dash.app.ui.common.dialog.CustomFiledDialog.CustomFiledDialogListener
import run.flare.dash.app.ui.common.dialog.RequestApproveDialog.RequestApprovalDialog
import run.flare.dash.app.ui.common.dialog.RequestApproveDialog.RequestApprovalDialogListener
import run.flare.dash.app.ui.common.dialog.RequestApproveTimeSheetListDialog.RequestApproveTimeSheetListDialog
import run.flare.dash.app.ui.common.dialog.TimeSheetEditSelectDialog
import run.flare.dash.app.ui.common.dialog.TimeSheetEditSelectDialogListener
import run.flare.dash.app.ui.common.dialog.WorkerInputTimeDialog
import run.flare.dash.app.ui.common.dialog.WorkerInputTimeDialogListener
import run.flare.dash.app.ui.common.dialog.customFieldGroupSelect.CustomFieldGroupSelectDialog
import run.flare.dash.app.ui.common.dialog.customFieldGroupSelect.CustomFieldGroupSelectDialogListener

class TimeSheetDetailActivity : BaseActivity() {
    /**
     * Kept so the doneUpdateTimeSheet observer can close the passcode dialog after a successful
     * update; it is replaced each time showApproverInputPasswordDialog runs.
     */
    private var approverInputPasswordDialog: ApproverInputPasswordDialog? = null
    /**
     * Built on first access from the extras written by createIntent; the `!!` makes a launch
     * without EXTRA_RECORD_DATE throw here. ViewModelProviders returns the existing view model for
     * this activity if there is one, so the factory arguments only matter when none exists yet.
     */
    val timeSheetViewModel by lazy {
        val factory = TimeSheetViewModelFactory(intent.getStringExtra(EXTRA_RECORD_DATE)!!, intent.getParcelableExtra(EXTRA_RECORD))
        ViewModelProviders.of(this, factory).get(TimeSheetViewModel::class.java)
    }

    companion object {
        const val EXTRA_RECORD_DATE = "EXTRA_RECORD_DATE"
        const val EXTRA_RECORD = "EXTRA_RECORD"
        /**
         * dateKey is the string later parsed by toDate for the header and for default dialog
         * dates; record may be null, in which case the screen starts with no stamps.
         */
        fun createIntent(packageContext: Context, dateKey: String, record: Record?): Intent {
            val intent = Intent(packageContext, TimeSheetDetailActivity::class.java)
            intent.putExtra(TimeSheetDetailActivity.EXTRA_RECORD_DATE, dateKey)
            intent.putExtra(TimeSheetDetailActivity.EXTRA_RECORD, record)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_sheet)
        // Order matters: initView draws the empty state and wires clicks, observeData registers
        // observers, and setUp comes last so anything it posts reaches observers already in place.
        initView()
        observeData()
        timeSheetViewModel.setUp()
    }

    private fun initView() {
        // Draws the empty state first: placeholder times, "-" odometers and no approver. This is
        // shown until recordData emits.
        setView(null)
        // If the key does not parse, toDate gives null and the header stays empty.
        time_sheet_date_text_view.text = timeSheetViewModel.dateKey.toDate()?.toStringDayMonthYear()
        time_sheet_back_button.setOnClickListener {
            finish()
        }
        time_sheet_in_date_edit_button.setOnClickListener {
            tapEditButton(StampDialogType.CHECK_IN)
        }
        time_sheet_out_date_edit_button.setOnClickListener {
            tapEditButton(StampDialogType.CHECK_OUT)
        }
        time_sheet_working_button.setOnClickListener(WorkingButtonClickListener(this))
        time_sheet_holiday_button.setOnClickListener {
            showLeaveDialog()
        }
        time_sheet_custom_field_input_text_view.setOnClickListener {
            // Custom fields can only be opened when the worker's editing type is ENABLED; for any
            // other type, or before workerData has a value, the tap does nothing.
            val workerEditingTimeSheetType = timeSheetViewModel.workerData.value?.workerEditingTimeSheetType
            if (workerEditingTimeSheetType == WorkerEditingTimeSheetType.ENABLED) {
                // A record without an id has no check-in yet, so the user is told to enter the
                // check-in time first.
                if (timeSheetViewModel.recordData.value?.id == null) {
                    Snackbar.make(time_sheet_root, getString(R.string.please_input_check_in_time), Snackbar.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                val customFieldGroups = timeSheetViewModel.recordData.value?.customFieldGroups ?: emptyList()
                // With no groups the tap is ignored without any message.
                if (customFieldGroups.isNotEmpty()) {
                    showCustomFieldGroupSelectDialog(customFieldGroups)
                }
            }
        }
        time_sheet_delete_button.setOnClickListener(DeleteButtonClickListener(this))
    }

    private fun observeData() {
        // These events are consumed once, so a Snackbar is not shown again when the observer is
        // re-attached.
        timeSheetViewModel.showNotification.observeUnhandledEvent(this) { text ->
            Snackbar.make(time_sheet_root, text, Snackbar.LENGTH_LONG).show()
        }
        timeSheetViewModel.doneUpdateTimeSheet.observeUnhandledEvent(this) {
            Snackbar.make(time_sheet_root, getString(R.string.update), Snackbar.LENGTH_LONG).show()
            // Closes the passcode dialog, which setPasscode leaves open until the update succeeds.
            approverInputPasswordDialog?.dismiss()
        }
        timeSheetViewModel.doneDeleteTimeSheet.observeUnhandledEvent(this) {
            // After deletion the screen is redrawn as if there were no record.
            setView(null)
        }
        timeSheetViewModel.workerData.observe(this) { worker ->
            time_sheet_worker_name_text_view.text = worker.fullName()
        }
        timeSheetViewModel.recordData.observe(this) { record ->
            setView(record)
        }
        // leaveData is destructured into a holiday flag and an optional leave, and the working and
        // holiday buttons are kept as an exclusive pair.
        timeSheetViewModel.leaveData.observe(this) { (isHoliday, leave) ->
            time_sheet_working_button.isSelected = !isHoliday
            time_sheet_holiday_button.isSelected = isHoliday
            if (isHoliday) {
                // With no leave or leave type the reason label is shown empty.
                time_sheet_leave_reason_text_view.text = leave?.leave_type?.name
                time_sheet_leave_reason_text_view.visibility = View.VISIBLE
            } else {
                time_sheet_leave_reason_text_view.visibility = View.GONE
            }
        }
        timeSheetViewModel.inEditButtonTypeData.observe(this) { type ->
            time_sheet_in_date_edit_button.setBackgroundResource(R.drawable.bg_round_blue_4dp)
            // The background is reset to blue before the branch, so leaving APPROVAL_PENDING,
            // which turns it green, brings the normal colour back.
            when (type) {
                // TWO_ and THREE_ variants look the same here; they differ only in which dialog
                // chain tapEditButton opens.
                TimeSheetViewModel.EditButtonType.TWO_TYPE_ADD, TimeSheetViewModel.EditButtonType.THREE_TYPE_ADD -> {
                    time_sheet_in_date_edit_button.text = getString(R.string.add)
                    time_sheet_in_date_edit_button.visibility = View.VISIBLE

                }
                TimeSheetViewModel.EditButtonType.TWO_TYPE_EDIT, TimeSheetViewModel.EditButtonType.THREE_TYPE_EDIT -> {
                    time_sheet_in_date_edit_button.text = getString(R.string.edit)
                    time_sheet_in_date_edit_button.visibility = View.VISIBLE
                }
                TimeSheetViewModel.EditButtonType.APPROVAL_PENDING -> {
                    time_sheet_in_date_edit_button.text = getString(R.string.approval_pending)
                    time_sheet_in_date_edit_button.visibility = View.VISIBLE
                    time_sheet_in_date_edit_button.setBackgroundResource(R.drawable.bg_round_green_4dp)
                }
                TimeSheetViewModel.EditButtonType.NONE -> {
                    time_sheet_in_date_edit_button.visibility = View.GONE
                }
            }
        }
        timeSheetViewModel.outEditButtonTypeData.observe(this) { type ->
            time_sheet_out_date_edit_button.setBackgroundResource(R.drawable.bg_round_red_4dp)
            // Same scheme as the check-in button, with red as the normal background.
            when (type) {
                TimeSheetViewModel.EditButtonType.TWO_TYPE_ADD, TimeSheetViewModel.EditButtonType.THREE_TYPE_ADD -> {
                    time_sheet_out_date_edit_button.text = getString(R.string.add)
                    time_sheet_out_date_edit_button.visibility = View.VISIBLE
                }
                TimeSheetViewModel.EditButtonType.TWO_TYPE_EDIT, TimeSheetViewModel.EditButtonType.THREE_TYPE_EDIT -> {
                    time_sheet_out_date_edit_button.text = getString(R.string.edit)
                    time_sheet_out_date_edit_button.visibility = View.VISIBLE
                }
                TimeSheetViewModel.EditButtonType.APPROVAL_PENDING -> {
                    time_sheet_out_date_edit_button.text = getString(R.string.approval_pending)
                    time_sheet_out_date_edit_button.visibility = View.VISIBLE
                    time_sheet_out_date_edit_button.setBackgroundResource(R.drawable.bg_round_green_4dp)
                }
                TimeSheetViewModel.EditButtonType.NONE -> {
                    time_sheet_out_date_edit_button.visibility = View.GONE
                }
            }
        }
        // The leave-type list requested by showLeaveDialog comes back through this event and is
        // handed to LeaveDialogInvoker.
        timeSheetViewModel.showLeaveDialog.observeUnhandledEvent(this, LeaveDialogInvoker(this))
    }

    private fun showCustomFieldGroupSelectDialog(customFieldGroups: List<CustomFieldGroup>) {
        val dialog = CustomFieldGroupSelectDialog.newInstance(customFieldGroups)
        dialog.show(supportFragmentManager, CustomFieldGroupSelectDialog.TAG)
        // The listener is attached after show; the dialog only calls it on a tap, so it is set by
        // then.
        dialog.listener = object : CustomFieldGroupSelectDialogListener {
            override fun clickSelectCustomFiledGroup(customFieldGroup: CustomFieldGroup) {
                dialog.dismiss()
                showCustomFieldDialog(customFieldGroup.custom_field)
            }
        }
    }

    /**
     * Every view is rewritten on each call, so passing null clears whatever an earlier record had
     * shown.
     */
    private fun setView(record: Record?) {
        val approverName = record?.timeSheet?.approver?.fullName().orEmpty()
        time_sheet_approver_text_view.text = approverName
        // The approver icon is hidden whenever there is no approver name, including when record is
        // null.
        time_sheet_approver_worker_icon_image_view.visibility = if (approverName.isNotEmpty()) View.VISIBLE else View.GONE
        if (record?.timeSheet?.started_at != null) {
            time_sheet_in_date_text_view.text = "${record.timeSheet?.started_at?.toTimeString()}  ${getString(R.string.`in`)}"
            time_sheet_in_date_text_view.setBackgroundColor(ContextCompat.getColor(this, R.color.clear))
        } else {
            time_sheet_in_date_text_view.text = "■■:■■"
            time_sheet_in_date_text_view.setBackgroundColor(ContextCompat.getColor(this, R.color.middleGray))
        }
        if (record?.timeSheet?.finished_at != null) {
            time_sheet_out_date_text_view.text = "${record.timeSheet?.finished_at?.toTimeString()}  ${getString(R.string.out)}"
            time_sheet_out_date_text_view.setBackgroundColor(ContextCompat.getColor(this, R.color.clear))
            val finishedDate = record.timeSheet?.finished_at?.toStringDayMonthYearKey()
            // The check-in day is read from the view model's current record; a check-in at 22:00
            // and a check-out at 06:00 the next day give different day keys, so the extra date
            // label appears.
            val startedDate = timeSheetViewModel.recordData.value?.timeSheet?.started_at?.toStringDayMonthYearKey()
            // Show the check-out date when it falls on a different day than the check-in
            if (finishedDate != startedDate) {
                time_sheet_out_over_date_text_view.visibility = View.VISIBLE
                time_sheet_out_over_date_text_view.text = record.timeSheet?.finished_at?.toStringDayMonthYear()
            } else {
                time_sheet_out_over_date_text_view.visibility = View.GONE
            }
        } else {
            time_sheet_out_date_text_view.text = "■■:■■"
            time_sheet_out_date_text_view.setBackgroundColor(ContextCompat.getColor(this, R.color.middleGray))
            time_sheet_out_over_date_text_view.visibility = View.GONE
        }
        // Both odometers are reset to "-" before the loop, so a side with no matching entry shows
        // a dash; if several entries share a type, the last one wins.
        time_sheet_in_odometer_text_view.text = "-"
        time_sheet_out_odometer_text_view.text = "-"
        record?.odometers?.forEach {
            when (it.type) {
                OdometerStatusType.WORK_START -> {
                    time_sheet_in_odometer_text_view.text = "${it.distance}${getString(R.string.km)}"
                }
                OdometerStatusType.WORK_FINISH -> {
                    time_sheet_out_odometer_text_view.text = "${it.distance}${getString(R.string.km)}"
                }
                else -> {

                }
            }
        }
        time_sheet_summary_distance_text_view.text = "${record?.timeSheet?.distance}${getString(R.string.km)}"
        time_sheet_summary_total_time_text_view.text = "${record?.timeSheet?.working_hours ?: "-"} (OT ${record?.timeSheet?.over_times
                ?: "-"})"
        // When the time sheet has no distance source, the uppercased raw value of GPS is shown
        // instead.
        val distanceSource = record?.timeSheet?.distanceSorce?.rawValue?.toUpperCase()
                ?: WorkerPolicyDistanceSourceType.GPS.rawValue.toUpperCase()
        // With no distance the text becomes "-km" followed by the source in brackets.
        time_sheet_summary_distance_text_view.text = "${record?.timeSheet?.distance?.toOnlyMinoritySecond()
                ?: "-"}km ($distanceSource)"
        time_sheet_custom_filed_title_text_view.visibility = View.VISIBLE
        time_sheet_custom_field_input_text_view.visibility = View.VISIBLE
        // The view model decides between the working/holiday footer and the delete button; exactly
        // one of the two is visible.
        if (timeSheetViewModel.isShowWorkingAndLeaveView()) {
            time_sheet_footer_layout.visibility = View.VISIBLE
            time_sheet_working_button.visibility = View.VISIBLE
            time_sheet_holiday_button.visibility = View.VISIBLE
            time_sheet_delete_button.visibility = View.GONE
        } else {
            time_sheet_footer_layout.visibility = View.GONE
            time_sheet_working_button.visibility = View.GONE
            time_sheet_holiday_button.visibility = View.GONE
            time_sheet_delete_button.visibility = View.VISIBLE
        }
        val customFieldGroups = record?.customFieldGroups ?: emptyList()
        // The view model builds the custom field summary as HTML, which is rendered here in
        // compact mode.
        time_sheet_custom_field_input_text_view.text = HtmlCompat.fromHtml(timeSheetViewModel.getCustomFiledString(customFieldGroups), HtmlCompat.FROM_HTML_MODE_COMPACT)
    }

    /**
     * Routes a tap by the current button type for that side; if the type has not been posted yet,
     * nothing happens.
     */
    private fun tapEditButton(stampDialogType: StampDialogType) {
        val type = when (stampDialogType) {
            StampDialogType.CHECK_IN -> timeSheetViewModel.inEditButtonTypeData.value
            StampDialogType.CHECK_OUT -> timeSheetViewModel.outEditButtonTypeData.value
        } ?: return
        when (type) {
            // TWO_TYPE paths go from time entry to the request-approval form, while THREE_TYPE
            // paths go from time entry to the approver passcode dialog.
            TimeSheetViewModel.EditButtonType.TWO_TYPE_ADD -> {
                showWorkerInputTimeRequestApproveDialog(stampDialogType, timeSheetViewModel.dateKey.toDate())
            }
            TimeSheetViewModel.EditButtonType.THREE_TYPE_ADD -> {
                showWorkerInputTimeApproverApproveDialog(stampDialogType, timeSheetViewModel.dateKey.toDate())
            }
            TimeSheetViewModel.EditButtonType.TWO_TYPE_EDIT -> {
                // Editing first asks whether to change the odometer or the time for this side.
                val dialog = TimeSheetEditSelectDialog.newInstance(stampDialogType)
                dialog.show(supportFragmentManager, TimeSheetEditSelectDialog.TAG)
                dialog.listener = object : TimeSheetEditSelectDialogListener {
                    override fun tapEditOdometer() {
                        showOdometerDialog(stampDialogType)
                        dialog.dismiss()
                    }

                    override fun tapEditTime() {
                        // The time dialog starts at the existing stamp for this side, falls back
                        // to the page's day, and uses the current time only if the day key does
                        // not parse.
                        val date = when (stampDialogType) {
                            StampDialogType.CHECK_IN -> timeSheetViewModel.recordData.value?.timeSheet?.started_at
                                    ?: timeSheetViewModel.dateKey.toDate()
                            StampDialogType.CHECK_OUT -> timeSheetViewModel.recordData.value?.timeSheet?.finished_at
                                    ?: timeSheetViewModel.dateKey.toDate()
                        } ?: Date()
                        showWorkerInputTimeRequestApproveDialog(stampDialogType, date)
                        dialog.dismiss()
                    }

                }
            }
            TimeSheetViewModel.EditButtonType.THREE_TYPE_EDIT -> {
                val dialog = TimeSheetEditSelectDialog.newInstance(stampDialogType)
                dialog.show(supportFragmentManager, TimeSheetEditSelectDialog.TAG)
                dialog.listener = object : TimeSheetEditSelectDialogListener {
                    override fun tapEditOdometer() {
                        showOdometerDialog(stampDialogType)
                        dialog.dismiss()
                    }

                    override fun tapEditTime() {
                        val date = when (stampDialogType) {
                            StampDialogType.CHECK_IN -> timeSheetViewModel.recordData.value?.timeSheet?.started_at
                                    ?: timeSheetViewModel.dateKey.toDate()
                            StampDialogType.CHECK_OUT -> timeSheetViewModel.recordData.value?.timeSheet?.finished_at
                                    ?: timeSheetViewModel.dateKey.toDate()
                        } ?: Date()
                        showWorkerInputTimeApproverApproveDialog(stampDialogType, date)
                        dialog.dismiss()
                    }

                }
            }
            // A pending approval is not edited directly; the list of pending requests is shown
            // instead.
            TimeSheetViewModel.EditButtonType.APPROVAL_PENDING -> {
                showRequestApproveTimeSheetListDialog(stampDialogType)
            }
            else -> {
            }
        }
    }

    private fun showRequestApproveTimeSheetListDialog(stampDialogType: StampDialogType) {
        val record = timeSheetViewModel.recordData.value ?: return
        // Only PENDING approvals are listed; the listener receives the dialog and the record
        // captured here.
        val approvals = record.approvals.filter { it.status == ApprovalStatus.PENDING }
        val dialog = RequestApproveTimeSheetListDialog.newInstance(approvals)
        dialog.show(supportFragmentManager, RequestApproveTimeSheetListDialog.TAG)
        dialog.listener = RequestApproveListener(this, dialog, record)
    }

    private fun showRequestApprovalDialog(approval: Approval? = null, inputDate: Date, stampDialogType: StampDialogType) {
        // The form is prefilled from the approval's start or finish reason depending on the side;
        // without an approval the reason is null and the detail an empty string.
        val (approvalReasonType, approvalReasonDetail) = when (stampDialogType) {
            StampDialogType.CHECK_IN -> {
                Pair(approval?.startApprovalReason, approval?.startApprovalReasonDetail.orEmpty())
            }
            StampDialogType.CHECK_OUT -> {
                Pair(approval?.finishApprovalReason, approval?.finishApprovalReasonDetail.orEmpty())
            }
        }
        val dialog = RequestApprovalDialog.newInstance(approvalReasonType, approvalReasonDetail)
        dialog.show(supportFragmentManager, RequestApprovalDialog.TAG)
        dialog.listener = object : RequestApprovalDialogListener {
            override fun clickOKButton(approvalReasonType: ApprovalReasonType, approvalReasonDetail: String) {
                when (stampDialogType) {
                    StampDialogType.CHECK_IN -> {
                        // An existing pending request is updated by record id; if either the id or
                        // a pending approval is missing, a new request is posted for the entered
                        // time.
                        val id = timeSheetViewModel.recordData.value?.id
                        val pendingApproval = timeSheetViewModel.recordData.value?.pendingApproval()
                        if (pendingApproval != null && id != null) {
                            timeSheetViewModel.updateStartApprove(id, approvalReasonType.id, approvalReasonDetail, inputDate)
                        } else {
                            timeSheetViewModel.postStartApprove(inputDate, approvalReasonType, approvalReasonDetail)
                        }
                    }
                    StampDialogType.CHECK_OUT -> {
                        val id = timeSheetViewModel.recordData.value?.id
                        val pendingApproval = timeSheetViewModel.recordData.value?.pendingApproval()
                        if (pendingApproval != null && id != null) {
                            timeSheetViewModel.updateFinishApprove(id, approvalReasonType.id, approvalReasonDetail, inputDate)
                        } else {
                            timeSheetViewModel.postFinishApprove(inputDate, approvalReasonType, approvalReasonDetail)
                        }
                    }
                }
                dialog.dismiss()
            }

        }
    }

    private fun showLeaveDialog() {
        // Only asks the view model for the leave types; the dialog itself appears when
        // showLeaveDialog emits.
        timeSheetViewModel.getLeaveTypeList()
    }

    /**
     * Not cancelable, so it closes only through tapCancel or setDate; approve, when given,
     * prefills the following approval form.
     */
    fun showWorkerInputTimeRequestApproveDialog(stampDialogType: StampDialogType, date: Date? = null, approve: Approval? = null) {
        val dialog = WorkerInputTimeDialog.newInstance(stampDialogType, date)
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, WorkerInputTimeDialog.TAG)
        dialog.listener = object : WorkerInputTimeDialogListener {
            override fun tapCancel() {
                dialog.dismiss()
            }

            override fun setDate(date: Date) {
                // The next dialog is shown before this one is dismissed.
                showRequestApprovalDialog(approve, date, stampDialogType)
                dialog.dismiss()
            }

        }
    }

    private fun showWorkerInputTimeApproverApproveDialog(stampDialogType: StampDialogType, date: Date? = null) {
        val dialog = WorkerInputTimeDialog.newInstance(stampDialogType, date)
        dialog.isCancelable = false
        dialog.show(supportFragmentManager, WorkerInputTimeDialog.TAG)
        dialog.listener = object : WorkerInputTimeDialogListener {
            override fun tapCancel() {
                dialog.dismiss()
            }

            override fun setDate(date: Date) {
                // A chosen time goes to the approver passcode step rather than to an approval
                // request.
                showApproverInputPasswordDialog(stampDialogType, date)
                dialog.dismiss()
            }

        }
    }

    private fun showApproverInputPasswordDialog(stampDialogType: StampDialogType, date: Date) {
        approverInputPasswordDialog = ApproverInputPasswordDialog.newInstance(stampDialogType, date)
        approverInputPasswordDialog?.isCancelable = false
        approverInputPasswordDialog?.show(supportFragmentManager, ApproverInputPasswordDialog.TAG)
        approverInputPasswordDialog?.listener = object : ApproverInputPasswordDialogListener {
            // Lets the worker fall back to a request-approval form for the same time, with no
            // prefilled reason.
            override fun sendRequestToApproval() {
                showRequestApprovalDialog(null, date, stampDialogType)
            }

            override fun setPasscode(passCode: String) {
                when (stampDialogType) {
                    StampDialogType.CHECK_IN -> {
                        // Only the side being edited is sent; the other time is passed as null.
                        // The dialog stays open here and is closed by the doneUpdateTimeSheet
                        // observer.
                        timeSheetViewModel.updateTimeSheet(date, null, passCode)
                    }
                    StampDialogType.CHECK_OUT -> {
                        timeSheetViewModel.updateTimeSheet(null, date, passCode)
                    }
                }
            }
        }
    }

    private fun showOdometerDialog(stampDialogType: StampDialogType) {
        // Odometers need an existing time sheet; without its id an alert with a plain OK button is
        // shown and nothing else happens.
        if (timeSheetViewModel.recordData.value?.timeSheet?.id == null) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.please_input_check_in_time)
                    .setPositiveButton(getString(R.string.ok), NoOpDialogClickListener)
                    .show()
            return
        }
        val type = when (stampDialogType) {
            StampDialogType.CHECK_IN -> OdometerStatusType.WORK_START
            StampDialogType.CHECK_OUT -> OdometerStatusType.WORK_FINISH
        }
        // Picks the first odometer of the matching type, or null when the record has none of that
        // type.
        val odometer = if (timeSheetViewModel.recordData.value?.odometers.isNullOrEmpty()) {
            null
        } else {
            timeSheetViewModel.recordData.value?.odometers?.filter {
                it.type == type
            }?.firstOrNull()
        }
        // OdometerDialogRunnable is posted to run 300 ms later on this thread's looper.
        Handler().postDelayed(OdometerDialogRunnable(this, odometer, type), 300L)
    }

    private fun showCustomFieldDialog(customField: CustomField?) {
        val dialog = CustomFiledDialog.newInstance(customField)
        dialog.show(supportFragmentManager, CustomFiledDialog.TAG)
        dialog.listener = object : CustomFiledDialogListener {
            // Each confirm posts the properties to the view model; this listener does not dismiss
            // the dialog.
            override fun finish(customFieldPropertyList: List<CustomFieldProperty>) {
                timeSheetViewModel.postCustomField(customFieldPropertyList)
            }

        }
    }
}
