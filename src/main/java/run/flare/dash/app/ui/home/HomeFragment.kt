/*
 * Runs the home screen where a worker stamps check-in, check-out or a skip, and shows the worker's
 * name, the date and a banner for incomplete timesheets. onViewCreated wires the click listeners,
 * prepares remote config and subscribes to HomeViewModel; onResume reloads the data and re-reads
 * remote config. A stamp tap gets a location and asks the view model for the status. The view
 * model's showWorkFlowDialog event then opens a chain of dialogs (odometer, confirm, time input,
 * approval request or approver passcode), whose listeners end in a view-model post call. Later
 * events open custom-field and attendance-confirm dialogs. Many callbacks read the view model's
 * current worker and workerStatus values when they run, not when the dialog opened.
 */
package run.flare.dash.app.ui.home

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.orhanobut.hawk.Hawk
import java.util.Date
import kotlinx.android.synthetic.main.fragment_home.*
import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.FlareAnalyticsEnableState
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.LocationData
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.WorkerPolicyDistanceSourceType
import run.flare.dash.app.data.model.WorkerPolicyGpsTrackingType
import run.flare.dash.app.data.model.WorkerStatusType
import run.flare.dash.app.ext.observe
import run.flare.dash.app.ext.observeUnhandledEvent
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toTimeString
import run.flare.dash.app.manager.LocationManager
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.ui.common.StampDialogType
import run.flare.dash.app.ui.common.dialog.ApproverInputPasswordDialog
import run.flare.dash.app.ui.common.dialog.ApproverInputPasswordDialogListener
import run.flare.dash.app.ui.common.dialog.AttendanceConfirmDialog
import run.flare.dash.app.ui.common.dialog.AttendanceConfirmDialogListener
import run.flare.dash.app.ui.common.dialog.CustomFiledDialog.CustomFiledDialog
import run.flare.dash.app.ui.common.dialog.CustomFiledDialog.CustomFiledDialogListener
import run.flare.dash.app.ui.common.dialog.RequestApproveDialog.RequestApprovalDialog
import run.flare.dash.app.ui.common.dialog.RequestApproveDialog.RequestApprovalDialogListener
import run.flare.dash.app.ui.common.dialog.TimeSheetFixDatePickerDialog.TimeSheetFixDatePickerDialog
import run.flare.dash.app.ui.common.dialog.TimeSheetFixDatePickerDialog.TimeSheetFixDatePickerDialogListener
import run.flare.dash.app.ui.common.dialog.UpdateRequestDialog
import run.flare.dash.app.ui.common.dialog.UpdateRequestDialogListener
import run.flare.dash.app.ui.common.dialog.WorkerAttendanceDialog
import run.flare.dash.app.ui.common.dialog.WorkerAttendanceDialogListener
import run.flare.dash.app.ui.common.dialog.WorkerInputTimeDialog
import run.flare.dash.app.ui.common.dialog.WorkerInputTimeDialogListener
import run.flare.dash.app.ui.common.dialog.OdometerDialog
import run.flare.dash.app.ui.common.dialog.OdometerDialogListener
import run.flare.dash.app.ui.common.dialog.customFieldGroupSelect.CustomFieldGroupSelectDialog
import run.flare.dash.app.ui.common.dialog.customFieldGroupSelect.CustomFieldGroupSelectDialogListener
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity
import run.flare.dash.app.util.AppUtil
import run.flare.dash.flareAnalytics.FlareAnalyticsPreferencesHelper
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

class HomeFragment : Fragment() {
    companion object {
        const val TAG = "HomeFragment"
        fun newInstance() = HomeFragment()
    }

    /**
     * Assigned in setRemoteConfig from onViewCreated, which the fragment lifecycle runs before
     * onResume, so checkRemoteConfig in onResume always finds it initialised.
     */
    private lateinit var remoteConfig: FirebaseRemoteConfig

    /**
     * Built with its constructor rather than through a ViewModel provider, so its state belongs to
     * this fragment instance and starts empty whenever the fragment is recreated.
     */
    private val mHomeViewModel = HomeViewModel()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Listeners and observers are attached before the first onResume, so the data loaded there
        // is already observed when it arrives.
        initView()
        setRemoteConfig()
        observeData()
    }

    override fun onResume() {
        super.onResume()
        // Only a logged-in session reloads worker data and checks remote config; this runs on
        // every resume, including the return from dialogs' activities such as the timesheet detail
        // screen.
        if (mHomeViewModel.isLogin()) {
            mHomeViewModel.getData()
            checkRemoteConfig()
        }
    }

    private fun initView() {
        // The button and the clock image start the same stamp flow, which chooses check-in or
        // check-out from the status the view model returns.
        home_time_start_button.setOnClickListener {
            startWorkStamp()
        }

        home_time_image_view.setOnClickListener {
            startWorkStamp()
        }

        // The skip button is only made visible by the workerStatus observer, for part-time workers
        // who are currently working.
        home_time_skip_button.setOnClickListener {
            skipWorkStamp()
        }

        // Unlike startWorkStamp, this path skips the MainActivity device-setting check and passes
        // the location on even when it is null.
        home_time_select_time_button.setOnClickListener {
            LocationManager.getLocation {
                startSelectTimeWorkStamp(it)
            }
        }

        home_header_notification_view.setOnClickListener {
            showIncompleteTimeSheetDialog()
        }
    }

    private fun observeData() {
        // The date and time are captured once, when worker data is emitted; they are a snapshot,
        // not a running clock.
        observe(mHomeViewModel.worker, this) {
            home_worker_name_text_view.text = it.fullName()
            val date = Date()
            home_date_text_view.text = toStringDayMonthYear(date)
            home_time_text_view.text = toTimeString(date)
        }
        observe(mHomeViewModel.workerStatus, this) {
            // Visibility is reset on every emission so that the skip button stays hidden unless
            // the WORKING branch turns it on again; statuses in the else branch keep whatever
            // colour and labels the previous status set.
            home_time_image_view.visibility = View.VISIBLE
            home_time_start_button.visibility = View.VISIBLE
            home_time_skip_button.visibility = View.GONE
            when (it.type) {
                WorkerStatusType.BEFORE_WORK, WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED -> {
                    home_time_image_view.isSelected = false
                    home_time_image_view.setColorFilter(ContextCompat.getColor(requireContext(), R.color.blue))
                    home_time_start_button.text = getString(R.string.check_in)
                    home_time_start_button.setBackgroundResource(R.drawable.bg_round_blue_4dp)
                    home_time_select_time_button.text = HtmlCompat.fromHtml("<u>" + getString(R.string.select_time_check_in) + "</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
                WorkerStatusType.WORKING, WorkerStatusType.WORKING_APPROVAL_REQUIRED -> {
                    home_time_image_view.isSelected = true
                    home_time_image_view.setColorFilter(ContextCompat.getColor(requireContext(), R.color.red))
                    home_time_start_button.text = getString(R.string.check_out)
                    home_time_start_button.setBackgroundResource(R.drawable.bg_round_red_4dp)
                    // Requires part-time and a two-structure result that is not true; while the
                    // worker is not yet loaded, both calls yield null and the button stays hidden.
                    if (mHomeViewModel.worker.value?.isPartTime() == true && mHomeViewModel.worker.value?.isTwoStructureType() != true) {
                        home_time_skip_button.visibility = View.VISIBLE
                    }
                    home_time_select_time_button.text = HtmlCompat.fromHtml("<u>" + getString(R.string.select_time_check_out) + "</u>", HtmlCompat.FROM_HTML_MODE_COMPACT)
                }
                else -> { /* no-op */
                }
            }
            // A missing worker or policy counts as NEVER, so no tracking can start before the
            // worker is loaded.
            val gpsTrackingType = mHomeViewModel.worker.value?.workerPolicy?.workerPolicyGpsTrackingType ?: WorkerPolicyGpsTrackingType.NEVER
            // Tracking starts only while working, and only when the policy allows GPS tracking.
            if ((it.type == WorkerStatusType.WORKING || it.type == WorkerStatusType.WORKING_APPROVAL_REQUIRED) && gpsTrackingType != WorkerPolicyGpsTrackingType.NEVER) {
                // The isRunning guard keeps repeated status emissions from starting location
                // updates, analytics tracking and activity recognition again. The cast requires
                // the host activity to be MainActivity.
                if (!LocationService.isRunning) {
                    LocationManager.startGetLocation()
                    mHomeViewModel.startFlareAnalyticsTracking()
                    (context as MainActivity).startActivityRecognition()
                }
            }
        }
        // The event pairs the status with a nullable location. With an ODOMETER distance policy
        // every status first asks for a reading; otherwise plain statuses go to a confirm dialog
        // and approval-required statuses go to manual time input. For example,
        // WORKING_APPROVAL_REQUIRED without an odometer opens the check-out time input with the
        // location.
        observeUnhandledEvent(mHomeViewModel.showWorkFlowDialog, this) {
            when (it.first.type) {
                WorkerStatusType.BEFORE_WORK -> {
                    if (mHomeViewModel.worker.value?.workerPolicy?.workerPolicyDistanceSourceType == WorkerPolicyDistanceSourceType.ODOMETER) {
                        showOdometerDialog(WorkerStatusType.BEFORE_WORK, it.second)
                    } else {
                        showCheckInDialog(it.second)
                    }
                }
                WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED -> {
                    if (mHomeViewModel.worker.value?.workerPolicy?.workerPolicyDistanceSourceType == WorkerPolicyDistanceSourceType.ODOMETER) {
                        showOdometerDialog(WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED, it.second)
                    } else {
                        showWorkerInputTime(StampDialogType.CHECK_IN, location = it.second)
                    }
                }
                WorkerStatusType.WORKING -> {
                    if (mHomeViewModel.worker.value?.workerPolicy?.workerPolicyDistanceSourceType == WorkerPolicyDistanceSourceType.ODOMETER) {
                        showOdometerDialog(WorkerStatusType.WORKING, it.second)
                    } else {
                        showCheckOutDialog(it.second)
                    }
                }
                WorkerStatusType.WORKING_APPROVAL_REQUIRED -> {
                    if (mHomeViewModel.worker.value?.workerPolicy?.workerPolicyDistanceSourceType == WorkerPolicyDistanceSourceType.ODOMETER) {
                        showOdometerDialog(WorkerStatusType.WORKING_APPROVAL_REQUIRED, it.second)
                    } else {
                        showWorkerInputTime(StampDialogType.CHECK_OUT, location = it.second)
                    }
                }
                else -> { /* no-op */
                }
            }
        }
        // Each notification message is shown once as a long snackbar on the root view.
        observeUnhandledEvent(mHomeViewModel.showNotification, this) {
            val snackbar = Snackbar.make(home_root_view, it, Snackbar.LENGTH_LONG)
            snackbar.show()
        }
        // The payload is the list of incomplete timesheets; showIncompleteTimeSheetDialog later
        // reads the same list through peekContent when the banner is tapped.
        observeUnhandledEvent(mHomeViewModel.showIncompleteTimeSheetBanner, this) {
            if (it.size > 0) {
                home_header_notification_view.visibility = View.VISIBLE
            } else {
                home_header_notification_view.visibility = View.GONE
            }
        }
        // The enabled flag of the first group decides for all of them. With one group, its field
        // dialog opens directly; with several, the user picks one first. When the first group is
        // disabled, nothing is shown after check-in.
        observeUnhandledEvent(mHomeViewModel.showCheckInCustomField, this) {
            val record = it.first
            val customFieldGroups = it.second
            if (customFieldGroups.first().custom_field.isEnabled == true) {
                if (customFieldGroups.size == 1) {
                    showCustomFieldDialog(StampDialogType.CHECK_IN, record, customFieldGroups.first())
                } else if (customFieldGroups.size > 1) {
                    showCustomFieldGroupSelectDialog(StampDialogType.CHECK_IN, record, customFieldGroups)
                }
            }
        }
        // Check-out always ends in a dialog. An empty list or a disabled first group goes straight
        // to the attendance confirm for the record; otherwise it uses the same one-or-many split
        // as check-in.
        observeUnhandledEvent(mHomeViewModel.showCheckOutCustomField, this) {
            val record = it.first
            val customFieldGroups = it.second
            if (customFieldGroups.isEmpty()) {
                showAttendanceConfirm(it.first)
            } else {
                if (customFieldGroups.first().custom_field.isEnabled == false) {
                    showAttendanceConfirm(it.first)
                } else if (customFieldGroups.size == 1) {
                    showCustomFieldDialog(StampDialogType.CHECK_OUT, record, customFieldGroups.first())
                } else if (customFieldGroups.size > 1) {
                    showCustomFieldGroupSelectDialog(StampDialogType.CHECK_OUT, record, customFieldGroups)
                }
            }
        }
        observeUnhandledEvent(mHomeViewModel.showAttendanceConfirm, this) {
            showAttendanceConfirm(it)
        }
    }

    /**
     * The device-setting check in MainActivity gates the whole flow; when it returns false,
     * nothing happens.
     */
    private fun startWorkStamp() {
        if ((context as MainActivity).checkDeviceSetting()) {
            LocationManager.getLocation {
                // With a location the status request carries it; without one, the user may still
                // go on, and OK requests the status with a null location.
                if (it != null) {
                    mHomeViewModel.getStatusForWorkStamp(it)
                } else {
                    // The wording follows the status shown on screen; any status other than
                    // before-work or working gives an empty message.
                    val title = when (mHomeViewModel.workerStatus.value?.type) {
                        WorkerStatusType.BEFORE_WORK, WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED -> getString(R.string.stamp_location_not_pbtain_dialog_title, getString(R.string.check_in))
                        WorkerStatusType.WORKING, WorkerStatusType.WORKING_APPROVAL_REQUIRED -> getString(R.string.stamp_location_not_pbtain_dialog_title, getString(R.string.check_out))
                        else -> ""
                    }
                    AlertDialog.Builder(requireContext())
                        .setMessage(title)
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                            mHomeViewModel.getStatusForWorkStamp(null)
                        }
                        .setNegativeButton(requireContext().getString(R.string.cancel)) { dialog, _ -> }
                        .show()
                }
            }
        }
    }

    /**
     * Returns at once if no status has loaded yet. The status is captured here, so the odometer
     * callback uses the status from the moment of the tap.
     */
    private fun startSelectTimeWorkStamp(location: LocationData?) {
        val workerStatus = mHomeViewModel.workerStatus.value ?: return
        // With an odometer policy the reading is taken first and passed to the time input as
        // distance; otherwise the time input opens at once with no distance.
        if (mHomeViewModel.worker.value?.workerPolicy?.workerPolicyDistanceSourceType == WorkerPolicyDistanceSourceType.ODOMETER) {
            // Handler() binds to the calling thread's looper, and the dialog is shown 300 ms later
            // on it.
            Handler().postDelayed({
                val dialog = OdometerDialog.newInstance(null)
                dialog.show(parentFragmentManager, OdometerDialog.TAG)
                // The odometer dialog can be cancelled, which ends the flow without any stamp; the
                // time-input dialog that follows cannot.
                dialog.isCancelable = true
                dialog.listener = object : OdometerDialogListener {
                    override fun sendMeter(distance: Int) {
                        dialog.dismiss()
                        when (workerStatus.type) {
                            WorkerStatusType.BEFORE_WORK, WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED -> showWorkerInputTime(StampDialogType.CHECK_IN, distance, location = location)
                            WorkerStatusType.WORKING, WorkerStatusType.WORKING_APPROVAL_REQUIRED -> showWorkerInputTime(StampDialogType.CHECK_OUT, distance, location = location)
                            else -> {}
                        }
                    }
                }
            }, 300)
        } else {
            when (workerStatus.type) {
                WorkerStatusType.BEFORE_WORK, WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED -> showWorkerInputTime(StampDialogType.CHECK_IN, location = location)
                WorkerStatusType.WORKING, WorkerStatusType.WORKING_APPROVAL_REQUIRED -> showWorkerInputTime(StampDialogType.CHECK_OUT, location = location)
                else -> {}
            }
        }
    }

    /**
     * Skipping posts only after the user confirms with OK; Cancel does nothing.
     */
    private fun skipWorkStamp() {
        AlertDialog.Builder(requireContext())
                .setMessage(R.string.skip_message)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    mHomeViewModel.postWorkSkip()
                }
                .setNegativeButton(requireContext().getString(R.string.cancel)) { dialog, _ -> }
                .show()
    }

    /**
     * The selector cannot be cancelled, so the user must pick a group. The pick opens that group's
     * field dialog before the selector is dismissed.
     */
    private fun showCustomFieldGroupSelectDialog(stampDialogType: StampDialogType, record: Record, customFieldGroups: List<CustomFieldGroup>) {
        val dialog = CustomFieldGroupSelectDialog.newInstance(customFieldGroups)
        dialog.show(parentFragmentManager, CustomFieldGroupSelectDialog.TAG)
        dialog.isCancelable = false
        dialog.listener = object : CustomFieldGroupSelectDialogListener {
            override fun clickSelectCustomFiledGroup(customFieldGroup: CustomFieldGroup) {
                showCustomFieldDialog(stampDialogType, record, customFieldGroup)
                dialog.dismiss()
            }
        }
    }

    /**
     * The entered properties are posted against the record's id, together with the check-in or
     * check-out type; a record without an id posts nothing.
     */
    private fun showCustomFieldDialog(stampDialogType: StampDialogType, record: Record, customFieldGroup: CustomFieldGroup) {
        val customFieldDialog = CustomFiledDialog.newInstance(customFieldGroup.custom_field)
        customFieldDialog.show(parentFragmentManager, CustomFiledDialog.TAG)
        customFieldDialog.isCancelable = false
        customFieldDialog.listener = object : CustomFiledDialogListener {
            override fun finish(customFieldPropertyList: List<CustomFieldProperty>) {
                record.id?.let {
                    mHomeViewModel.postCustomField(stampDialogType, it, customFieldPropertyList)
                }
            }
        }
    }

    /**
     * OK opens Constant.APP_STORE_URL through an ACTION_VIEW intent, leaving the choice of app to
     * the system.
     */
    private fun showUpdateRequestDialog() {
        val dialog = UpdateRequestDialog.newInstance()
        dialog.show(parentFragmentManager, UpdateRequestDialog.TAG)
        dialog.listener = object : UpdateRequestDialogListener {
            override fun onClickOK() {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(Constant.APP_STORE_URL)
                startActivity(intent)
            }
        }
    }

    /**
     * The reading decides the next step by status. Plain check-in goes to the confirm dialog, and
     * approval-required statuses go to time input. Working statuses first pass
     * canPostCheckOutOdometer; a rejected reading only shows the validation snackbar, so the user
     * has to start the stamp again.
     */
    private fun showOdometerDialog(workerStatusType: WorkerStatusType, location: LocationData?) {
        Handler().postDelayed({
            val dialog = OdometerDialog.newInstance(null)
            dialog.show(parentFragmentManager, OdometerDialog.TAG)
            dialog.isCancelable = true
            dialog.listener = object : OdometerDialogListener {
                override fun sendMeter(distance: Int) {
                    dialog.dismiss()
                    when (workerStatusType) {
                        WorkerStatusType.BEFORE_WORK -> {
                            showCheckInDialog(location, distance)
                        }
                        WorkerStatusType.BEFORE_WORK_APPROVAL_REQUIRED -> {
                            showWorkerInputTime(StampDialogType.CHECK_IN, distance, location = location)
                        }
                        WorkerStatusType.WORKING -> {
                            if (mHomeViewModel.canPostCheckOutOdometer(distance)) {
                                showCheckOutDialog(location, distance)
                            } else {
                                val snackbar = Snackbar.make(home_root_view, getString(R.string.meter_input_validation), Snackbar.LENGTH_LONG)
                                snackbar.show()
                            }
                        }
                        WorkerStatusType.WORKING_APPROVAL_REQUIRED -> {
                            if (mHomeViewModel.canPostCheckOutOdometer(distance)) {
                                showWorkerInputTime(StampDialogType.CHECK_OUT, distance, location = location)
                            } else {
                                val snackbar = Snackbar.make(home_root_view, getString(R.string.meter_input_validation), Snackbar.LENGTH_LONG)
                                snackbar.show()
                            }
                        }
                        else -> { /* no-op */
                        }
                    }
                }
            }
        }, 300)
    }

    private fun showIncompleteTimeSheetDialog() {
        // peekContent reads the list without marking the event handled; if the banner event has
        // never been emitted, the tap does nothing.
        val incompleteTimeSheetList = mHomeViewModel.showIncompleteTimeSheetBanner.value?.peekContent()
        if (incompleteTimeSheetList != null) {
            val dialog = TimeSheetFixDatePickerDialog.newInstance(incompleteTimeSheetList)
            dialog.show(parentFragmentManager, TimeSheetFixDatePickerDialog.TAG)
            dialog.listener = object : TimeSheetFixDatePickerDialogListener {
                // Editing opens the timesheet detail for that record's date, then closes the
                // picker.
                override fun onEdit(record: Record) {
                    startActivity(TimeSheetDetailActivity.createIntent(requireContext(), record.date, record))
                    dialog.dismiss()
                }
            }
        }
    }

    /**
     * The confirm dialog cannot be cancelled: OK just closes it, and Edit opens the record's
     * timesheet detail first.
     */
    private fun showAttendanceConfirm(record: Record) {
        val attendanceConfirmDialog = AttendanceConfirmDialog.newInstance(record)
        attendanceConfirmDialog.isCancelable = false
        attendanceConfirmDialog.show(parentFragmentManager, AttendanceConfirmDialog.TAG)
        attendanceConfirmDialog.listener = object : AttendanceConfirmDialogListener {
            override fun clickOkButton(record: Record) {
                attendanceConfirmDialog.dismiss()
            }

            override fun clickEditButton(record: Record) {
                startActivity(TimeSheetDetailActivity.createIntent(requireContext(), record.date, record))
                attendanceConfirmDialog.dismiss()
            }
        }
    }

    /**
     * The confirm dialog shows the current time. distance stays null unless an odometer reading
     * came before, and the location may be null when the user chose to go on without one.
     */
    private fun showCheckInDialog(location: LocationData?, distance: Int? = null) {
        val workerAttendanceDialog = WorkerAttendanceDialog.newInstance(StampDialogType.CHECK_IN, Date())
        workerAttendanceDialog.show(parentFragmentManager, WorkerAttendanceDialog.TAG)
        workerAttendanceDialog.listener = object : WorkerAttendanceDialogListener {
            override fun onClickConfirm() {
                workerAttendanceDialog.dismiss()
                mHomeViewModel.postWorkStart(distance, location)
            }
        }
    }

    /**
     * Mirrors showCheckInDialog, but confirming posts the finish of work instead of the start.
     */
    private fun showCheckOutDialog(location: LocationData?, distance: Int? = null) {
        val workerAttendanceDialog = WorkerAttendanceDialog.newInstance(StampDialogType.CHECK_OUT, Date())
        workerAttendanceDialog.show(parentFragmentManager, WorkerAttendanceDialog.TAG)
        workerAttendanceDialog.listener = object : WorkerAttendanceDialogListener {
            override fun onClickConfirm() {
                workerAttendanceDialog.dismiss()
                mHomeViewModel.postWorkFinish(distance, location)
            }
        }
    }

    /**
     * After a time is chosen, two-structure workers must send an approval request; every other
     * worker enters an approver's passcode. Cancelling closes the dialog and ends the flow.
     */
    private fun showWorkerInputTime(stampDialogType: StampDialogType, distance: Int? = null, location: LocationData?) {
        val dialog = WorkerInputTimeDialog.newInstance(stampDialogType)
        dialog.isCancelable = false
        dialog.show(parentFragmentManager, WorkerInputTimeDialog.TAG)
        dialog.listener = object : WorkerInputTimeDialogListener {
            override fun setDate(date: Date) {
                dialog.dismiss()
                // When the worker is not loaded, the result is null, not true, so the passcode
                // path is taken.
                if (mHomeViewModel.worker.value?.isTwoStructureType() == true) {
                    showRequestApprovalDialog(stampDialogType, date, distance, location)
                } else {
                    showApproverInputPasswordDialog(stampDialogType, date, distance, location)
                }
            }

            override fun tapCancel() {
                dialog.dismiss()
            }
        }
    }

    /**
     * Sends the chosen time, reason type and detail text, plus the optional distance and location,
     * as a start or finish approval request, depending on the stamp type.
     */
    private fun showRequestApprovalDialog(stampDialogType: StampDialogType, inputDate: Date, distance: Int?, locationData: LocationData?) {
        val dialog = RequestApprovalDialog.newInstance()
        dialog.isCancelable = false
        dialog.show(parentFragmentManager, RequestApprovalDialog.TAG)
        dialog.listener = object : RequestApprovalDialogListener {
            override fun clickOKButton(approvalReasonType: ApprovalReasonType, approvalReasonDetail: String) {
                when (stampDialogType) {
                    StampDialogType.CHECK_IN -> {
                        mHomeViewModel.postStartApproveRequest(inputDate, approvalReasonType, approvalReasonDetail, distance, locationData)
                    }
                    StampDialogType.CHECK_OUT -> {
                        mHomeViewModel.postFinishApproveRequest(inputDate, approvalReasonType, approvalReasonDetail, distance, locationData)
                    }
                    else -> { /* no-op */
                    }
                }
                // The dialog is dismissed only after the request has been handed to the view
                // model.
                dialog.dismiss()
            }
        }
    }

    /**
     * The dialog itself goes to the view model together with the passcode, and this listener never
     * dismisses it.
     */
    private fun showApproverInputPasswordDialog(stampDialogType: StampDialogType, date: Date, distance: Int? = null, locationData: LocationData?) {
        val dialog = ApproverInputPasswordDialog.newInstance(stampDialogType, date)
        dialog.isCancelable = false
        dialog.show(parentFragmentManager, ApproverInputPasswordDialog.TAG)
        dialog.listener = object : ApproverInputPasswordDialogListener {
            override fun setPasscode(passCode: String) {
                when (stampDialogType) {
                    StampDialogType.CHECK_IN -> {
                        mHomeViewModel.postApproveWorkStart(dialog, passCode, date, distance, locationData)
                    }
                    StampDialogType.CHECK_OUT -> {
                        mHomeViewModel.postApproveWorkFinish(dialog, passCode, date, distance, locationData)
                    }
                    else -> { /* no-op */
                    }
                }
            }

            // Lets a worker without a passcode fall back to an approval request; the passcode
            // dialog is not dismissed here.
            override fun sendRequestToApproval() {
                showRequestApprovalDialog(stampDialogType, date, distance, locationData)
            }
        }
    }

    /**
     * A one-second minimum fetch interval lets each fetchAndActivate on resume go to the server
     * instead of reusing cached values. The settings call is not awaited before the first fetch.
     */
    private fun setRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(1)
                .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
    }

    private fun checkRemoteConfig() {
        // Registering with the activity makes Play Services drop the listener when that activity
        // stops, so a fetch that finishes later shows no dialog.
        remoteConfig.fetchAndActivate().addOnCompleteListener(requireActivity(), OnCompleteListener<Boolean> { task ->
            if (task.isSuccessful) {
                // updateRequestVersionがアプリのバージョン以上であれば
                // アップデート促すダイアログを表示する
                val updateRequestVersion = remoteConfig.getString(Constant.REMOTE_CONFIG_UPDATE_REQUEST_VERSION)
                // An empty value skips the check; otherwise both sides are compared as floats, so
                // a remote value of 2.5 against an app version of 2.4 shows the update dialog.
                if (updateRequestVersion.isNotEmpty() && updateRequestVersion.toFloat() >= AppUtil.getAppVersion().toFloat()) {
                    showUpdateRequestDialog()
                }
                // キャッシュイベント数の上限を設定
                when (remoteConfig.getString(Constant.REMOTE_CONFIG_ENABLE_CACHED_REGION_EVENT_LIMIT)) {
                    // Only a positive limit is stored, truncated to an Int, so 150.7 becomes 150.
                    // A zero or negative value keeps whatever limit was stored before.
                    Constant.REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT_ENABLE -> {
                        val limit = remoteConfig.getDouble(Constant.REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT)
                        if (limit > 0) {
                            Hawk.put(Constant.HAWK_CACHED_REGION_EVENT_LIMIT, limit.toInt())
                        }
                    }
                    // The ids are split on commas with no trimming, so each entry must match the
                    // company id string exactly. When the worker or its company has not loaded
                    // yet, nothing is stored on this resume.
                    Constant.REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT_SELECTED -> {
                        val agencyIds = remoteConfig.getString(Constant.REMOTE_CONFIG_ENABLE_REGION_EVENT_LIMIT_AGENCY_IDS)
                        val ids = agencyIds.split(",")
                        val company = mHomeViewModel.worker.value?.company
                        if (company != null) {
                            if (company.id != null && ids.contains(company.id.toString())) {
                                val limit = remoteConfig.getDouble(Constant.REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT)
                                if (limit > 0) {
                                    Hawk.put(Constant.HAWK_CACHED_REGION_EVENT_LIMIT, limit.toInt())
                                }
                            }
                        }
                    }
                    // Restores the default limit from LocationService. Any value not matched by
                    // these branches leaves the stored limit unchanged.
                    Constant.REMOTE_CONFIG_CACHED_REGION_EVENT_LIMIT_DISABLE -> {
                        Hawk.put(Constant.HAWK_CACHED_REGION_EVENT_LIMIT, LocationService.CACHED_REGION_EVENT_LIMIT)
                    }
                }

                // FlareAnalyticsの設定
                val flareAnalyticsEnable = remoteConfig.getString(Constant.REMOTE_CONFIG_FLARE_ANALYTICS_ENABLE)
                val flareAnalyticsEnableUsers = remoteConfig.getString(Constant.REMOTE_CONFIG_FLARE_ANALYTICS_ENABLE_USERS)
                when (flareAnalyticsEnable) {
                    // Any value other than the ENABLE and SELECTED raw values, including an empty
                    // one, ends with analytics disabled in Hawk.
                    FlareAnalyticsEnableState.ENABLE.rawValue -> {
                        Hawk.put(Constant.HAWK_FLARE_ANALYTICS_ENABLE, true)
                    }
                    FlareAnalyticsEnableState.SELECTED.rawValue -> {
                        val users = flareAnalyticsEnableUsers.split(",")
                        // The helper is initialised before reading; a missing app user id reads as
                        // an empty string, which is enabled only if the list holds an empty entry.
                        FlareAnalyticsPreferencesHelper.init(DomingerApplication.instance)
                        val appUserId: String = FlareAnalyticsPreferencesHelper.read(FlareAnalyticsPreferencesHelper.APP_USER_ID, "") ?: ""
                        Hawk.put(Constant.HAWK_FLARE_ANALYTICS_ENABLE, users.contains(appUserId))
                    }
                    FlareAnalyticsEnableState.DISABLE.rawValue -> {
                        Hawk.put(Constant.HAWK_FLARE_ANALYTICS_ENABLE, false)
                    }
                    else -> {
                        Hawk.put(Constant.HAWK_FLARE_ANALYTICS_ENABLE, false)
                    }
                }
                // A value that is not an integer, or is empty, gives null, and the sensor duration
                // is left as it was.
                val flareAnalyticsSensorMsDuration = remoteConfig.getString(Constant.REMOTE_CONFIG_FLARE_ANALYTICS_SENSOR_MS_DURATION).toIntOrNull()
                flareAnalyticsSensorMsDuration?.let {
                    FlareAnalyticsManager.setSensorDuration(it)
                }
            }
        })
    }
}
