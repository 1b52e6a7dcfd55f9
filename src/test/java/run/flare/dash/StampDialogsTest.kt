/*
 * Drives the Home screen's stamping with a chosen time through dialogs found by tag: the time
 * dialog, then the approver passcode dialog. From there a correct passcode stamps at once, and
 * "send request" opens the approval-request dialog. Each test opens Home as one worker through the
 * rule and runs its steps with the returned object as receiver. It then checks the stub server's
 * records, approvals and status alongside the screen. The time-limit test moves the JVM's default
 * time zone for its run and puts the old zone back in a finally block.
 */
package run.flare.dash

import android.app.DatePickerDialog
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.annotation.GraphicsMode
import run.flare.dash.app.ui.common.CustomTimePicker
import stubserver.StubServer
import java.util.Calendar
import java.util.TimeZone
import java.time.LocalTime
import java.time.ZoneOffset

/** J6: stamping with a chosen time, through the approver passcode or an approval request, and the time rules. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StampDialogsTest {
    /**
     * A new rule for each test instance; each test calls open with a worker's login and uses the
     * result as the receiver for clicks, waits and dialog lookups.
     */
    @get:Rule
    internal val home = HomeRule()

    /** The time dialog, past its explanation to the date and time page. */
    private fun HomeSteps.timeDialog(): DialogFragment =
        awaitDialog<DialogFragment>("WorkerInputTimeDialog").apply { click(R.id.dialog_worker_input_time_input_date_request_ok_button) }

    /**
     * requireView throws while the dialog has no view, so this is only called on a dialog already
     * returned by the await helpers.
     */
    private fun DialogFragment.picker() = requireView().findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker)

    /**
     * A part-timer checks in from a given position: a wrong passcode is reported and changes
     * nothing, and the correct one stamps, closes the dialog and turns the button into "Check
     * out".
     */
    @Test
    fun outsideTheRegionTheApproverPasscodeStamps() = with(home.open(TestSupport.PART_TIMER, TestSupport.PART_TIMER_PASSWORD)) {
        // The double bang fails at once if the seed has no worker with this login.
        val id = StubServer.workerId(TestSupport.PART_TIMER)!!
        click(R.id.home_time_start_button)
        // An explicit position, where the other tests call locate() with no arguments; the test's
        // name calls this one outside the region, and here the approver passcode is asked for.
        locate(35.70, 139.70)
        // OK keeps whatever time the picker was opened with.
        timeDialog().click(R.id.dialog_worker_input_time_input_date_ok_button)

        val passcode = awaitDialog<DialogFragment>("ApproverInputPasswordDialog")
        // A part-time worker has no "send request".
        assertEquals(View.GONE, passcode.requireView().findViewById<View>(R.id.dialog_approver_input_password_send_request_button).visibility)
        passcode.click(R.id.dialog_approver_input_password_input_password_button)
        passcode.type(R.id.dialog_approver_input_password_password_password_edit_text, "0000")
        passcode.click(R.id.dialog_approver_input_password_password_ok_button)
        await { snackbars().any { it.startsWith("The approver passcode is not correct") } }
        // A rejected passcode has posted no record.
        assertTrue(StubServer.records(id).isEmpty())
        // The same instance: the dialog stayed open rather than being dismissed and shown again.
        assertSame(passcode, dialog<DialogFragment>("ApproverInputPasswordDialog"))

        // Waits for the error snackbar to leave, so the success snackbar is not queued behind it.
        awaitNoSnackbar()
        passcode.type(R.id.dialog_approver_input_password_password_password_edit_text, "4321")
        passcode.click(R.id.dialog_approver_input_password_password_ok_button)
        await { "Checked in." in snackbars() }
        assertNull(dialog<DialogFragment>("ApproverInputPasswordDialog"))
        // single() also shows the failed try posted nothing and the good one posted exactly once.
        assertEquals(201, StubServer.records(id).single().getAsJsonObject("timesheet").getAsJsonObject("approver").get("id").asInt)
        assertEquals("working", StubServer.status(id))
        assertEquals("Check out", view<Button>(R.id.home_time_start_button).text.toString())
        // Waits until the server has seen one device-setting check.
        await { StubServer.deviceSettingChecks().size == 1 }
    }

    /**
     * A driver on the "select time" path sends a request instead of a passcode, which creates a
     * pending approval. It carries the chosen reason, the typed detail, the picked time and the
     * odometer reading.
     */
    @Test
    fun selectTimeSendsAnApprovalRequest() = with(home.open(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.DRIVER)!!
        click(R.id.home_time_select_time_button)
        locate()
        // The odometer reading asked before the time dialog; it returns below as the record's
        // first odometer distance.
        meter(500)
        val time = timeDialog()
        // Reads the picker's preset hour and minute before OK, so the later check compares with
        // what was shown rather than a fixed time.
        val chosen = time.picker().hour to time.picker().minute
        time.click(R.id.dialog_worker_input_time_input_date_ok_button)
        // Unlike the part-timer's, this passcode dialog offers "send request".
        awaitDialog<DialogFragment>("ApproverInputPasswordDialog").click(R.id.dialog_approver_input_password_send_request_button)

        val request = awaitDialog<DialogFragment>("RequestApprovalDialog")
        // Rows are clicked through their root view; texts are read only from rows on screen.
        clickRow(request, R.id.dialog_request_approval_recycler_view, 0, R.id.dialog_leave_root_view)
        assertEquals(listOf("Forgot to stamp", "Phone or app trouble", "Worked at another site"),
            HomeSteps.texts(request.requireView(), R.id.dialog_leave_text_view, onScreenOnly = true))
        // The detail typed before the reason is changed stays through the list's refresh.
        request.type(R.id.request_approval_edit_text, "Phone was flat")
        // Picking another reason refreshes the list, which is where a typed detail could be lost.
        clickRow(request, R.id.dialog_request_approval_recycler_view, 1, R.id.dialog_leave_root_view)
        await { request.requireView().findViewById<RecyclerView>(R.id.dialog_request_approval_recycler_view)
            .findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CheckBox>(R.id.dialog_leave_check_box).isChecked }
        request.click(R.id.dialog_request_approval_ok_button)

        await { "Done." in snackbars() }
        val approval = StubServer.approvals().single()
        assertEquals("Pending", approval.get("status").asString)
        // Row 1, the second reason, arrives as reason id 2.
        assertEquals(2, approval.getAsJsonObject("start_approval_reason").get("id").asInt)
        assertEquals("Phone was flat", approval.get("start_approval_reason_detail").asString)
        // started_at is epoch milliseconds; read in the default zone, the same zone the picker
        // showed.
        val at = Calendar.getInstance().apply { timeInMillis = approval.get("started_at").asLong }
        // Only hour and minute are compared, so the stored seconds don't matter.
        assertEquals(chosen, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertEquals(500, StubServer.records(id).single().getAsJsonArray("odometers")[0].asJsonObject.get("distance").asInt)
        // Check-out is offered even though the check-in still awaits approval.
        await { view<Button>(R.id.home_time_start_button).text == "Check out" }
        await { StubServer.deviceSettingChecks().size == 1 }
    }

    /**
     * Only check-out can take another date. A time one minute past the next full hour is refused
     * as future, while exactly the next full hour is accepted.
     */
    @Test
    fun chosenTimeMayNotPassTheNextFullHourAndOnlyCheckOutChangesTheDate() {
        // Run at midday in the test's zone, so that the next full hour stays on today's date.
        val zone = TimeZone.getDefault()
        // The offset is 12 minus the current UTC hour, so local time becomes 12:xx. At 15:20 UTC
        // the offset is -3 and local time 12:20; at 00:05 UTC it is +12 and 12:05. Whole-hour
        // offsets leave the minutes unchanged.
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).hour)))
        try {
            chosenTime()
        } finally {
            // Runs even when an assertion fails, so later tests in this JVM get the original
            // default zone.
            TimeZone.setDefault(zone)
        }
    }

    /**
     * Expects to run inside the midday zone set by its caller.
     */
    private fun chosenTime() = with(home.open(TestSupport.PART_TIMER, TestSupport.PART_TIMER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.PART_TIMER)!!
        click(R.id.home_time_select_time_button)
        locate()
        val checkIn = timeDialog()
        // At check-in, tapping the date opens no date picker.
        checkIn.click(R.id.dialog_worker_input_time_input_date_text_view)
        assertTrue(ShadowDialog.getLatestDialog() !is DatePickerDialog)
        // Cancel closes the whole dialog, not just the date page.
        checkIn.click(R.id.dialog_worker_input_time_input_date_cancel_button)
        assertNull(dialog<DialogFragment>("WorkerInputTimeDialog"))

        // A plain check-in, so the next "select time" is a check-out.
        stamp("Check in")
        await { StubServer.status(id) == "working" && view<Button>(R.id.home_time_start_button).text == "Check out" }
        click(R.id.home_time_select_time_button)
        locate()
        val checkOut = timeDialog()
        // The next full hour: at 12:20 this is 13:00 today. Seconds are left as they are; only
        // date, hour and minute are used.
        val next = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 1); set(Calendar.MINUTE, 0) }
        fun choose(minute: Int) {
            checkOut.click(R.id.dialog_worker_input_time_input_date_text_view)
            (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
                updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH))
                getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
            }
            // Lets the date picker's callback reach the time dialog before the time fields are
            // set.
            idle()
            checkOut.picker().hour = next.get(Calendar.HOUR_OF_DAY)
            checkOut.picker().minute = minute
            checkOut.click(R.id.dialog_worker_input_time_input_date_ok_button)
        }
        // 13:01 in the example above, one minute past the limit.
        choose(1)
        assertEquals("You cannot enter a time in the future.", alertMessage())
        alertOk()
        // The refusal stops before the passcode step and keeps the same time dialog open for
        // another try.
        assertNull(dialog<DialogFragment>("ApproverInputPasswordDialog"))
        assertSame(checkOut, dialog<DialogFragment>("WorkerInputTimeDialog"))

        // 13:00 is still later than the current 12:xx, yet allowed.
        choose(0)
        val passcode = awaitDialog<DialogFragment>("ApproverInputPasswordDialog")
        passcode.click(R.id.dialog_approver_input_password_input_password_button)
        // %02d pads the hour, so 9 would read 09:00.
        assertEquals(String.format("%02d:00", next.get(Calendar.HOUR_OF_DAY)), passcode.text(R.id.dialog_approver_input_password_time_text_view))
    }
}
