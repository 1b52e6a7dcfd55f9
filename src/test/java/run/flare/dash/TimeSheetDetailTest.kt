/*
 * Drives the detail screen of one day, two days back, against the stub server. It covers times set
 * by passcode, approval requests and their edit and cancel, odometers, leave, deletion, custom
 * fields, and the edit buttons under each worker policy. The private helpers chain the dialogs in
 * the order the screen opens them, each found by its tag: editSide opens the select dialog,
 * enterTime passes the explanation page to date and time, and enterPasscode or sendRequest
 * finishes. openDetail reads the day's records through the app's repository, so each test seeds
 * records first and opens the screen after. The screen is fixed at 360 by 800 dp.
 */
package run.flare.dash

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import run.flare.dash.TimesheetSteps.PASSCODE
import run.flare.dash.TimesheetSteps.answerAlert
import run.flare.dash.TimesheetSteps.at
import run.flare.dash.TimesheetSteps.awaitNoSnackbar
import run.flare.dash.TimesheetSteps.click
import run.flare.dash.TimesheetSteps.daysFromToday
import run.flare.dash.TimesheetSteps.dialog
import run.flare.dash.TimesheetSteps.isShowing
import run.flare.dash.TimesheetSteps.key
import run.flare.dash.TimesheetSteps.logInToMain
import run.flare.dash.TimesheetSteps.record
import run.flare.dash.TimesheetSteps.row
import run.flare.dash.TimesheetSteps.shownText
import run.flare.dash.TimesheetSteps.snackbar
import run.flare.dash.TimesheetSteps.text
import run.flare.dash.app.data.model.AttendanceStructureType
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.data.model.WorkerEditingTimeSheetType
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.data.repository.LeaveRepositoryImpl
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.ext.toDay
import run.flare.dash.app.ext.toMonth
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toYear
import run.flare.dash.app.ui.common.CustomTimePicker
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity
import stubserver.StubServer
import java.util.Date

/** One day's timesheet: each action from its button, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
class TimeSheetDetailTest {

    /**
     * Starts the stub server with fresh data before every test.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * Evaluated for each test instance: two days before today.
     */
    private val day = daysFromToday(-2)

    /** Opens the day as the Timesheet tab does: the day's record from the minor list, or none. */
    private fun openDetail(): TimeSheetDetailActivity {
        // A one-day range, key(day) to key(day).
        val records = RecordRepositoryImpl().getMinorRecordList(key(day), key(day)).blockingGet()
        // singleOrNull hands null to a day without records; each test seeds at most one.
        val detail = TimesheetSteps.start(TimeSheetDetailActivity.createIntent(
            RuntimeEnvironment.getApplication(), key(day), records.singleOrNull())) as TimeSheetDetailActivity
        // A listed record is read again in full (with its worker) before the screen is used.
        if (records.isNotEmpty()) TestSupport.waitUntil { detail.timeSheetViewModel.recordData.value?.worker != null }
        return detail
    }

    private val Activity.root: View get() = window.decorView
    /**
     * single() fails unless the server holds exactly one record.
     */
    private fun serverRecord() = StubServer.records().single()
    /**
     * Epoch milliseconds of the named timesheet field, or null when it is JSON null.
     */
    private fun serverTime(name: String) = serverRecord().getAsJsonObject("timesheet").get(name).takeUnless { it.isJsonNull }?.asLong

    /** The time dialog: past the explanation, [date] picked if given, then [hour]:[minute]. */
    private fun enterTime(activity: Activity, hour: Int, minute: Int, date: Date? = null) {
        val view = dialog(activity, "WorkerInputTimeDialog").requireView()
        // Moves past the explanation page to the date and time page.
        click(view, R.id.dialog_worker_input_time_input_date_request_ok_button)
        if (date != null) {
            click(view, R.id.dialog_worker_input_time_input_date_text_view)
            // The date text opens a DatePickerDialog, taken as the latest dialog shown.
            val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
            picker.updateDate(date.toYear(), date.toMonth(), date.toDay())
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Lets the date choice reach the dialog before the time fields are set.
            TimesheetSteps.idle()
        }
        // Set directly on the picker widget rather than by scrolling.
        view.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).apply { this.hour = hour; this.minute = minute }
        click(view, R.id.dialog_worker_input_time_input_date_ok_button)
    }

    /**
     * Types code into the approver passcode dialog and confirms it.
     */
    private fun enterPasscode(activity: Activity, code: String) {
        val view = dialog(activity, "ApproverInputPasswordDialog").requireView()
        // On first use the field must be opened; after a rejected code the button is hidden, so it
        // is clicked only when shown.
        if (view.findViewById<View>(R.id.dialog_approver_input_password_input_password_button).isShown)
            click(view, R.id.dialog_approver_input_password_input_password_button)
        view.findViewById<EditText>(R.id.dialog_approver_input_password_password_password_edit_text).setText(code)
        click(view, R.id.dialog_approver_input_password_password_ok_button)
    }

    /** Edit button of one side, then "edit time" or "odometer" in the select dialog. */
    private fun editSide(activity: Activity, button: Int, choice: Int) {
        click(activity.root, button)
        // choice is the id of the select dialog's button: edit time or odometer.
        click(dialog(activity, "TimeSheetEditSelectDialog").requireView(), choice)
    }

    /**
     * A day with no record gets its check-in at 8:30 by passcode after one wrong try, then a
     * check-out at 1:15 on the next day.
     */
    @Test
    fun passcodeSetsCheckInThenCheckOutOnTheNextDay() {
        logInToMain()
        val detail = openDetail()
        assertEquals("Edit", text(detail.root, R.id.time_sheet_in_date_edit_button))

        editSide(detail, R.id.time_sheet_in_date_edit_button, R.id.dialog_time_sheet_edit_select_edit_time_button)
        enterTime(detail, 8, 30)
        enterPasscode(detail, "0000")
        // The error snackbar, with the dialog still open for another try.
        TestSupport.waitUntil { snackbar(detail)?.startsWith("The approver passcode is not correct") == true }
        assertTrue(isShowing(detail, "ApproverInputPasswordDialog"))
        // Waits for the error snackbar to go, so "Updated." below is the new one.
        awaitNoSnackbar(detail)
        enterPasscode(detail, PASSCODE)
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_in_date_text_view) == "08:30  IN" }
        assertEquals("Updated.", snackbar(detail))
        assertFalse(isShowing(detail, "ApproverInputPasswordDialog"))
        // The new record is dated by the day the screen was opened for.
        assertEquals(key(day), serverRecord().get("date").asString)
        // at(day, 8.5) is 8.5 hours into the day, 08:30.
        assertEquals(at(day, 8.5).time, serverTime("started_at"))
        assertEquals("Kenji Sato", text(detail.root, R.id.time_sheet_approver_text_view))

        val nextDay = daysFromToday(-1)
        editSide(detail, R.id.time_sheet_out_date_edit_button, R.id.dialog_time_sheet_edit_select_edit_time_button)
        // The check-out's date is set to the next day through the date picker.
        enterTime(detail, 1, 15, nextDay)
        enterPasscode(detail, PASSCODE)
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_out_date_text_view) == "01:15  OUT" }
        // 1.25 hours is 01:15.
        assertEquals(at(nextDay, 1.25).time, serverTime("finished_at"))
        assertEquals(at(day, 8.5).time, serverTime("started_at"))
        // The out side shows the next day's date when check-out falls on another day.
        assertEquals(nextDay.toStringDayMonthYear(), text(detail.root, R.id.time_sheet_out_over_date_text_view))
        assertTrue(detail.findViewById<View>(R.id.time_sheet_out_over_date_text_view).isShown)
        assertEquals("08:30  IN", text(detail.root, R.id.time_sheet_in_date_text_view))
        // 08:30 to 01:15 the next day is 16 h 45 min, 16.75 hours. OT 8.75 is the total less 8, as
        // with 9.0 (OT 1.0) for 8 to 17 in the odometer test.
        assertEquals("16.75 (OT 8.75)", text(detail.root, R.id.time_sheet_summary_total_time_text_view))
    }

    /**
     * A check-out change to 18:00 sent as an approval request leaves 17:00 in place while pending.
     * The request is then edited to 18:30 and cancelled. Last, a request made after the server
     * reset reports the error.
     */
    @Test
    fun approvalRequestIsSentEditedAndCancelled() {
        logInToMain()
        record(day, 8, 17)
        val detail = openDetail()
        // The record's only approval, or null when it has none.
        fun approval() = serverRecord().getAsJsonArray("approvals").map { it.asJsonObject }.singleOrNull()

        editSide(detail, R.id.time_sheet_out_date_edit_button, R.id.dialog_time_sheet_edit_select_edit_time_button)
        enterTime(detail, 18, 0)
        // The request path instead of a passcode.
        click(dialog(detail, "ApproverInputPasswordDialog").requireView(), R.id.dialog_approver_input_password_send_request_button)
        sendRequest(detail, reason = 0, detail = "Left late")
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_out_date_edit_button) == "Approval pending" }
        assertEquals("Updated.", snackbar(detail))
        assertEquals("Pending", approval()!!.get("status").asString)
        assertEquals(at(day, 18).time, approval()!!.get("finished_at").asLong)
        assertEquals("Left late", approval()!!.get("finish_approval_reason_detail").asString)
        // The stored check-out stays at 17:00 while approval is pending.
        assertEquals("17:00  OUT", text(detail.root, R.id.time_sheet_out_date_text_view))

        // While a request is pending, this button opens the list of pending requests instead of
        // the select dialog.
        click(detail.root, R.id.time_sheet_out_date_edit_button)
        val pending = dialog(detail, "RequestApproveTimeSheetListDialog").requireView()
        val item = row(pending.findViewById(R.id.dialog_request_approve_time_sheet_list_recycler_view), 0)
        assertEquals("CHECK OUT : 18:00", text(item, R.id.item_request_approve_out_time_text_view))
        click(item, R.id.item_request_approve_out_time_edit_button)
        enterTime(detail, 18, 30)
        // The reason sent first comes back checked; row 2 is sent as reason id 3.
        sendRequest(detail, reason = 2, detail = null, preselected = "Forgot to stamp")
        // The server's answer reaches the screen before the user opens the list again (an answer
        // still on its way would otherwise land after the cancel's).
        TestSupport.waitUntil { detail.timeSheetViewModel.recordData.value?.approvals?.singleOrNull()?.finished_at == at(day, 18.5) }
        assertEquals(at(day, 18.5).time, approval()!!.get("finished_at").asLong)
        assertEquals(3, approval()!!.getAsJsonObject("finish_approval_reason").get("id").asInt)

        // Clears the snackbar so that "Done." below comes from the cancel.
        awaitNoSnackbar(detail)
        click(detail.root, R.id.time_sheet_out_date_edit_button)
        val again = dialog(detail, "RequestApproveTimeSheetListDialog").requireView()
        val edited = row(again.findViewById(R.id.dialog_request_approve_time_sheet_list_recycler_view), 0)
        assertEquals("CHECK OUT : 18:30", text(edited, R.id.item_request_approve_out_time_text_view))
        // Cancelling asks for confirmation, which answerAlert accepts, returning its message.
        click(edited, R.id.item_request_approve_out_time_delete_button)
        assertEquals("Cancel this approval request?", answerAlert())
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_out_date_edit_button) == "Edit" }
        assertEquals("Done.", snackbar(detail))
        // After the cancel the record has no approval.
        assertEquals(null, approval())

        // Reasons that can't be loaded (the session has ended on the server) are reported.
        editSide(detail, R.id.time_sheet_out_date_edit_button, R.id.dialog_time_sheet_edit_select_edit_time_button)
        enterTime(detail, 18, 0)
        // Reset after the time entry but before the request, so loading the reasons fails with
        // 401.
        StubServer.reset()
        click(dialog(detail, "ApproverInputPasswordDialog").requireView(), R.id.dialog_approver_input_password_send_request_button)
        // The request dialog still opens; the failure comes as an alert.
        dialog(detail, "RequestApprovalDialog")
        TestSupport.waitUntil { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.isShowing == true }
        assertTrue(answerAlert().contains("401"))
    }

    /** Picks the reason in row [reason] of the server's list, types [detail] if given, and sends. */
    private fun sendRequest(activity: Activity, reason: Int, detail: String?, preselected: String? = null) {
        val view = dialog(activity, "RequestApprovalDialog").requireView()
        val reasons = view.findViewById<RecyclerView>(R.id.dialog_request_approval_recycler_view)
        // Three reasons plus a fourth row holding the detail field.
        TestSupport.waitUntil { reasons.adapter!!.itemCount == 4 }
        // Checks rows 0 to 2 only; the checked ones must be exactly the preselected reason, or
        // none.
        val checked = (0..2).map { row(reasons, it) }.filter { it.findViewById<android.widget.CheckBox>(R.id.dialog_leave_check_box).isChecked }
        assertEquals(listOfNotNull(preselected), checked.map { shownText(it, R.id.dialog_leave_text_view) })
        click(row(reasons, reason), R.id.dialog_leave_root_view)
        // The detail field is in row 3.
        if (detail != null) row(reasons, 3).findViewById<EditText>(R.id.request_approval_edit_text).setText(detail)
        click(view, R.id.dialog_request_approval_ok_button)
    }

    /**
     * Start and finish odometers are entered, then the start is edited; the summary distance is
     * finish minus start.
     */
    @Test
    fun odometerIsRecordedAndEdited() {
        logInToMain()
        record(day, 8, 17)
        val detail = openDetail()
        // Distance of the record's odometer of this type, or null when there is none.
        fun odometer(type: String) = serverRecord().getAsJsonArray("odometers").map { it.asJsonObject }
            .singleOrNull { it.get("type").asString == type }?.get("distance")?.asInt
        // Opens one side's odometer choice, checks what the field already shows, then sends value.
        fun meter(button: Int, value: String, prefilled: String) {
            editSide(detail, button, R.id.dialog_time_sheet_edit_select_edit_odometer_button)
            TimesheetSteps.idleFor(300)
            val view = dialog(detail, "MeterDialog").requireView()
            val input = view.findViewById<EditText>(R.id.dialog_meter_edit_text)
            assertEquals(prefilled, input.text.toString())
            input.setText(value)
            click(view, R.id.dialog_meter_send_button)
        }

        // No reading yet, so the field starts empty.
        meter(R.id.time_sheet_in_date_edit_button, "1200", "")
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_in_odometer_text_view) == "1200km" }
        meter(R.id.time_sheet_out_date_edit_button, "1342", "")
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_out_odometer_text_view) == "1342km" }
        // 1342 minus 1200 is 142, shown with two decimals.
        assertEquals("142.00km (ODOMETER)", text(detail.root, R.id.time_sheet_summary_distance_text_view))
        // Editing shows the current reading, 1200, in the field.
        meter(R.id.time_sheet_in_date_edit_button, "1250", "1200")
        TestSupport.waitUntil { odometer("work_start") == 1250 }
        // 1342 minus 1250 is 92.
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_summary_distance_text_view) == "92.00km (ODOMETER)" }
        assertEquals(1342, odometer("work_finish"))
        // The 8 to 17 record gives 9 hours, 1 of them overtime.
        assertEquals("9.0 (OT 1.0)", text(detail.root, R.id.time_sheet_summary_total_time_text_view))
    }

    /**
     * Choosing the same type as a seeded leave only gives a message, and "working" removes it.
     * Leave can then be taken again and changed to another type.
     */
    @Test
    fun leaveOfTheSameTypeSaysSoWorkingRemovesItAndItCanBeTakenAgain() {
        logInToMain()
        // Leave type 1 is posted for the day before the screen opens; it shows as "Paid leave".
        LeaveRepositoryImpl().postLeaves(key(day), 1).blockingGet()
        val detail = openDetail()
        val working = detail.findViewById<View>(R.id.time_sheet_working_button)
        val holiday = detail.findViewById<View>(R.id.time_sheet_holiday_button)
        // Name of the single record's leave type, or null when there is no record or its leave is
        // JSON null.
        fun leaveType() = StubServer.records().singleOrNull()?.get("leave")?.takeIf { it.isJsonObject }?.asJsonObject?.getAsJsonObject("leave_type")?.get("name")?.asString
        // Opens the leave dialog and confirms the type in the given row.
        fun takeLeave(row: Int) {
            click(detail.root, R.id.time_sheet_holiday_button)
            val view = dialog(detail, "LeaveDialog").requireView()
            click(row(view.findViewById(R.id.dialog_leave_recycler_view), row), R.id.dialog_leave_root_view)
            click(view, R.id.dialog_leave_ok_button)
        }
        assertTrue(holiday.isSelected)
        assertEquals("Paid leave", text(detail.root, R.id.time_sheet_leave_reason_text_view))

        takeLeave(0)
        // Choosing the type already registered only reports it.
        TestSupport.waitUntil { snackbar(detail) == "This leave is already registered." }

        click(detail.root, R.id.time_sheet_working_button)
        // The alert is answered, then the leave is removed.
        assertEquals("Change this day back to a working day?", answerAlert())
        TestSupport.waitUntil { working.isSelected }
        assertFalse(holiday.isSelected)
        assertFalse(detail.findViewById<View>(R.id.time_sheet_leave_reason_text_view).isShown)
        assertEquals(null, leaveType())

        takeLeave(0)
        TestSupport.waitUntil { holiday.isSelected }
        assertEquals("Paid leave", leaveType())
        // Another type replaces the leave rather than being refused.
        takeLeave(1)
        TestSupport.waitUntil { leaveType() == "Unpaid leave" }
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_leave_reason_text_view) == "Unpaid leave" }
    }

    /**
     * Deleting clears both times on screen and the record on the server; back then finishes the
     * screen.
     */
    @Test
    fun deleteRemovesTheTimesheetAndBackCloses() {
        logInToMain()
        record(day, 8, 17)
        val detail = openDetail()
        // The footer is not shown for this record.
        assertFalse(detail.findViewById<View>(R.id.time_sheet_footer_layout).isShown)
        click(detail.root, R.id.time_sheet_delete_button)
        assertEquals("Delete this time sheet?", answerAlert())
        // With no times, both sides show the placeholder.
        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_in_date_text_view) == "■■:■■" }
        assertEquals("■■:■■", text(detail.root, R.id.time_sheet_out_date_text_view))
        assertEquals(emptyList<Any>(), StubServer.records())
        click(detail.root, R.id.time_sheet_back_button)
        assertTrue(detail.isFinishing)
    }

    /**
     * Fields of the chosen group are filled one at a time in the same dialog, then saved together.
     */
    @Test
    fun customFieldsAreFilledGroupByGroup() {
        logInToMain()
        record(day, 8, 17)
        val detail = openDetail()
        click(detail.root, R.id.time_sheet_custom_field_input_text_view)
        val groups = dialog(detail, "CustomFieldGroupSelectDialog").requireView()
        // Row 1 of the group list, which is group index 1 on the server below.
        val shift = row(groups.findViewById(R.id.dialog_custom_field_group_select_recycler_view), 1)
        assertEquals("Shift report", shownText(shift, R.id.dialog_custom_field_group_text))
        click(shift, R.id.dialog_custom_field_group_root_view)

        val fields = dialog(detail, "CustomFiledDialog").requireView()
        assertEquals("Deliveries", text(fields, R.id.dialog_custom_field_title_text_view))
        // Ticks the first option of the Deliveries checkbox field.
        click(row(fields.findViewById(R.id.dialog_custom_field_recycler_view), 0), R.id.dialog_custom_field_root_view)
        // OK moves to the group's next field, Notes, in the same dialog.
        click(fields, R.id.dialog_custom_field_ok_button)
        assertEquals("Notes", text(fields, R.id.dialog_custom_field_title_text_view))
        fields.findViewById<EditText>(R.id.dialog_custom_field_edit_text).setText("Two parcels back")
        // OK on the last field saves the group.
        click(fields, R.id.dialog_custom_field_ok_button)

        TestSupport.waitUntil { text(detail.root, R.id.time_sheet_custom_field_input_text_view).contains("Two parcels back") }
        assertEquals("Updated.", snackbar(detail))
        val shown = text(detail.root, R.id.time_sheet_custom_field_input_text_view)
        // The shown text is the failure message; it must name the group with its side and the
        // ticked option, and must not include Vehicle check.
        assertTrue(shown, shown.contains("【Shift report】(Check out)") && shown.contains("All delivered") && !shown.contains("Vehicle check"))
        // Group index 1 matches row 1 of the group list; its components come in field order.
        val values = serverRecord().getAsJsonArray("custom_field_groups")[1].asJsonObject.getAsJsonObject("custom_field")
            .getAsJsonArray("component_wrappers").map { it.asJsonObject }
        val delivered = values[0].getAsJsonObject("checkbox_component").getAsJsonArray("properties").map { it.asJsonObject.get("checkbox_value").asBoolean }
        // Only the first option was ticked.
        assertEquals(listOf(true, false), delivered)
        assertEquals("Two parcels back", values[1].getAsJsonObject("text_component").getAsJsonObject("property").get("text_value").asString)
    }

    /** Which edit button each side gets: structure (two/three) × editing (enabled/disabled), pending approval first. */
    @Test
    fun editButtonsFollowStructureEditingTypeAndPendingApprovals() {
        logInToMain()
        // A check-in at 8:00 with no check-out; its id is used for the approval below.
        val stamped = record(day, 8, null)
        // The stored worker, copied with each policy and put back at the end.
        val seedWorker = Hawk.get<Worker>("hawk.user")
        // Each side's button label, or "-" when hidden.
        fun buttons(detail: Activity) = listOf(R.id.time_sheet_in_date_edit_button, R.id.time_sheet_out_date_edit_button)
            .map { detail.findViewById<Button>(it) }.map { if (it.isShown) it.text.toString() else "-" }
        // Only the editing type changes the labels. Enabled gives Edit on both sides; disabled
        // hides the check-in button and offers Add for the missing check-out.
        val expected = mapOf(
            (AttendanceStructureType.THREE_TYPE to WorkerEditingTimeSheetType.ENABLED) to listOf("Edit", "Edit"),
            (AttendanceStructureType.THREE_TYPE to WorkerEditingTimeSheetType.DISABLED) to listOf("-", "Add"),
            (AttendanceStructureType.TWO_TYPE to WorkerEditingTimeSheetType.ENABLED) to listOf("Edit", "Edit"),
            (AttendanceStructureType.TWO_TYPE to WorkerEditingTimeSheetType.DISABLED) to listOf("-", "Add"))
        for ((policy, labels) in expected) {
            // Stored before openDetail, so each newly opened screen reads this policy.
            Hawk.put("hawk.user", seedWorker.copy(attendanceStructureType = policy.first, workerEditingTimeSheetType = policy.second))
            val detail = openDetail()
            // The policy pair serves as the failure message.
            assertEquals(policy.toString(), labels, buttons(detail))
            // Add goes straight to the time; two-type then requests approval, three-type asks the approver.
            click(detail.root, R.id.time_sheet_out_date_edit_button)
            if (labels[1] == "Add") {
                enterTime(detail, 17, 0)
                val next = if (policy.first == AttendanceStructureType.TWO_TYPE) "RequestApprovalDialog" else "ApproverInputPasswordDialog"
                assertTrue(policy.toString(), isShowing(detail, next))
            } else assertTrue(isShowing(detail, "TimeSheetEditSelectDialog"))
            // Each policy's screen is finished before the next one opens.
            detail.finish()
        }

        // Back to the seed worker before the pending-approval case.
        Hawk.put("hawk.user", seedWorker)
        // A pending start approval for 07:00 on the stamped record.
        ApprovalRepositoryImpl().updateStartApproval(stamped.id!!, 1, null, at(day, 7).time).blockingGet()
        val detail = openDetail()
        // A pending approval replaces the check-in button's label.
        assertEquals(listOf("Approval pending", "Edit"), buttons(detail))
        click(detail.root, R.id.time_sheet_in_date_edit_button)
        val pending = dialog(detail, "RequestApproveTimeSheetListDialog").requireView()
        assertEquals("CHECK IN : 07:00", text(row(pending.findViewById(R.id.dialog_request_approve_time_sheet_list_recycler_view), 0),
            R.id.item_request_approve_in_time_text_view))
    }
}
