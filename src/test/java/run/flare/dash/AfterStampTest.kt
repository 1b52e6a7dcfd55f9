/*
 * Checks what Home does after a stamp, using the Home that HomeRule opens and the dialogs it finds
 * by fragment tag. Each test signs in as one seeded worker and works through the dialogs. It then
 * reads that worker's single record back from StubServer, either through values() for custom-field
 * answers or through the record's timesheet object for times. The banner test seeds its record
 * over HTTP with post() before Home opens, so the app finds an incomplete day when it starts.
 */
package run.flare.dash

import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toTimeString
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity
import stubserver.StubServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date

/** J8–J10: custom fields after a stamp, the attendance confirmation, the incomplete-timesheet banner. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AfterStampTest {
    /**
     * Starts this test's stub server before the test. After the test it ends the tracking of
     * whatever Home home.open created, so open must be called inside the test body.
     */
    @get:Rule
    internal val home = HomeRule()

    /** The checkbox and text value the server holds for each custom-field property of the worker's only record. */
    private fun values(workerId: Int): Map<Int, Pair<Boolean?, String?>> =
        StubServer.records(workerId).single().getAsJsonArray("custom_field_groups")
            .flatMap { it.asJsonObject.getAsJsonObject("custom_field").getAsJsonArray("component_wrappers") }
            .map { it.asJsonObject }
            .flatMap { c ->
                listOf(c.get("checkbox_component"), c.get("text_component")).filter { it.isJsonObject }.map { it.asJsonObject }
                    .flatMap { it.getAsJsonArray("properties")?.map { p -> p.asJsonObject } ?: listOf(it.getAsJsonObject("property")) }
            }
            .associate { p ->
                p.get("id").asInt to Pair(p.get("checkbox_value")?.takeUnless { it.isJsonNull }?.asBoolean,
                    p.get("text_value")?.takeUnless { it.isJsonNull }?.asString)
            }

    /**
     * The part-timer's check-in brings up the group picker. Choosing the first group replaces the
     * picker with the fields dialog, and the two rows ticked there must reach the server as
     * checked values.
     */
    @Test
    fun checkInCustomFieldsPickAGroupAndReachTheServer() = with(home.open(TestSupport.PART_TIMER, TestSupport.PART_TIMER_PASSWORD)) {
        // workerId is nullable, so !! fails the test at once if the seed lacks this worker.
        val id = StubServer.workerId(TestSupport.PART_TIMER)!!
        // No reading is passed, so stamp answers no odometer dialog for this worker.
        stamp("Check in")

        val groups = awaitDialog<DialogFragment>("CustomFieldGroupSelectDialog")
        // With onScreenOnly, rows that are not on screen are ignored, so exactly these two names
        // must show, in this order.
        await { HomeSteps.texts(groups.requireView(), R.id.dialog_custom_field_group_text, onScreenOnly = true) == listOf("Vehicle check", "Fuel log") }
        clickRow(groups, R.id.dialog_custom_field_group_select_recycler_view, 0, R.id.dialog_custom_field_group_root_view)
        val fields = awaitDialog<DialogFragment>("CustomFiledDialog")
        // Choosing a group must close the picker rather than leave it under the fields dialog;
        // dialog() returns null once the fragment has no view or is no longer added.
        assertNull(dialog<DialogFragment>("CustomFieldGroupSelectDialog"))
        assertEquals("Checks done", fields.text(R.id.dialog_custom_field_title_text_view))
        clickRow(fields, R.id.dialog_custom_field_recycler_view, 0, R.id.dialog_custom_field_root_view)
        clickRow(fields, R.id.dialog_custom_field_recycler_view, 1, R.id.dialog_custom_field_root_view)
        // OK sends the ticked answers; nothing reaches the server before it.
        fields.click(R.id.dialog_custom_field_ok_button)

        // The answers reach the server later, so this waits; values() re-reads the record on every
        // call, and 11 and 12 are property ids as keys of that map.
        await { values(id)[11]?.first == true }
        assertEquals(true, values(id)[12]?.first)
        // After the last component is sent, the fields dialog must be gone.
        assertNull(dialog<DialogFragment>("CustomFiledDialog"))
    }

    /**
     * A driver checks in at 12000 and out at 12080, answers the check-out custom fields, gets the
     * attendance confirmation, and its Edit button opens that day's detail.
     */
    @Test
    fun checkOutEndsInTheAttendanceConfirmationAndEditOpensTheDay() = with(home.open(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.DRIVER)!!
        stamp("Check in", reading = 12000)
        // Both stamps tap the same Home button, so the check-out waits until the label has
        // flipped.
        await { view<Button>(R.id.home_time_start_button).text == "Check out" }
        stamp("Check out", reading = 12080)

        // The check-out group: a single-choice component, then a text one.
        val fields = awaitDialog<DialogFragment>("CustomFiledDialog")
        // Awaited, because the title can be set after the dialog first appears.
        await { fields.text(R.id.dialog_custom_field_title_text_view) == "Deliveries" }
        clickRow(fields, R.id.dialog_custom_field_recycler_view, 1, R.id.dialog_custom_field_root_view)
        fields.click(R.id.dialog_custom_field_ok_button)
        // After OK the same dialog moves on to its next component instead of closing, so its title
        // changes in place.
        assertEquals("Notes", fields.text(R.id.dialog_custom_field_title_text_view))
        fields.type(R.id.dialog_custom_field_edit_text, "Two parcels back")
        fields.click(R.id.dialog_custom_field_ok_button)
        // The text component's answer is read from the second half of the values() pair, the
        // checkbox flag from the first.
        await { values(id)[23]?.second == "Two parcels back" }
        assertEquals(true, values(id)[22]?.first)

        // The confirmation only appears once the custom fields are done.
        val confirm = awaitDialog<DialogFragment>("AttendanceConfirmDialog")
        // The expected texts come from the server's own timestamps, formatted with the app's
        // extensions, so they hold whatever the test machine's clock and time zone.
        val timesheet = StubServer.records(id).single().getAsJsonObject("timesheet")
        val times = listOf("started_at", "finished_at").map { Date(timesheet.get(it).asLong) }
            .flatMap { listOf(it.toStringDayMonthYear(), it.toTimeString()) }
        // Expected order: check-in date and time, check-out date and time, then both odometer
        // readings with "km" appended. One list comparison shows all six texts when any one
        // differs.
        assertEquals(times + listOf("12000km", "12080km"), listOf(
            R.id.dialog_attendance_confirm_check_in_date_text_view, R.id.dialog_attendance_confirm_check_in_time_text_view,
            R.id.dialog_attendance_confirm_check_out_date_text_view, R.id.dialog_attendance_confirm_check_out_time_text_view,
            R.id.dialog_attendance_confirm_check_in_odometer_text_view, R.id.dialog_attendance_confirm_check_out_odometer_text_view,
        ).map { confirm.text(it) })

        confirm.click(R.id.dialog_attendance_confirm_edit_button)
        assertNull(dialog<DialogFragment>("AttendanceConfirmDialog"))
        // The activity that main started must be the detail screen, carrying the record's date
        // string as its extra.
        val detail = TestSupport.next(main)
        assertEquals(TimeSheetDetailActivity::class.java, detail.javaClass)
        assertEquals(timesheet.get("date").asString, detail.intent.getStringExtra(TimeSheetDetailActivity.EXTRA_RECORD_DATE))
    }

    /**
     * An incomplete day shows the header banner. The picker lists that day with only its check-out
     * marked missing, and its Edit button opens the day.
     */
    @Test
    fun bannerListsIncompleteTimesheetsAndOpensTheChosenDay() {
        // A day left without its check-out, entered earlier (another login) with the approver's passcode.
        val yesterday = LocalDate.now(ZoneOffset.UTC).minusDays(1)
        // Logs in over HTTP, apart from the app, only to get a token for the seeding request.
        val token = post("/api/v1/login", """{"email":"${TestSupport.DRIVER}","password":"${TestSupport.DRIVER_PASSWORD}"}""", null)
            .getAsJsonObject("data").get("access_token").asString
        // Yesterday at 09:00 UTC in epoch milliseconds.
        val startedAt = yesterday.atTime(9, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
        // The body sends started_at but no finished_at, so the day is left without its check-out.
        post("/api/v1/records/timesheets", """{"date":"$yesterday","started_at":$startedAt,"approval_passcode":"4321"}""", token)

        with(home.open(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD)) {
            await { view<View>(R.id.home_header_notification_view).visibility == View.VISIBLE }
            click(R.id.home_header_notification_view)
            val dialog = awaitDialog<DialogFragment>("TimeSheetFixDatePickerDialog")
            val list = R.id.dialog_dialog_time_sheet_fix_date_picker_recycler_view
            // Rows are bound after the dialog shows, so this waits until at least one date text
            // exists.
            await { HomeSteps.texts(dialog.requireView(), R.id.item_time_sheet_fix_date_day_month_year_text_view).isNotEmpty() }
            // The row shows the day and month zero-padded to two digits, then the full year,
            // separated by slashes.
            assertEquals(listOf(String.format("%02d/%02d/%d", yesterday.dayOfMonth, yesterday.monthValue, yesterday.year)),
                HomeSteps.texts(dialog.requireView(), R.id.item_time_sheet_fix_date_day_month_year_text_view))
            // With a single row, child 0 of the RecyclerView is the row for yesterday.
            val row = dialog.requireView().findViewById<RecyclerView>(list).getChildAt(0)
            assertEquals(View.GONE, row.findViewById<View>(R.id.item_time_sheet_fix_date_check_in_missing_text_view).visibility)
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.item_time_sheet_fix_date_check_out_missing_text_view).visibility)

            clickRow(dialog, list, 0, R.id.item_time_sheet_fix_date_edit_button)
            assertNull(dialog<DialogFragment>("TimeSheetFixDatePickerDialog"))
            val detail = TestSupport.next(main)
            assertEquals(TimeSheetDetailActivity::class.java, detail.javaClass)
            // The extra is the ISO form that LocalDate.toString() gives, the same form as the
            // seeded "date".
            assertEquals(yesterday.toString(), detail.intent.getStringExtra(TimeSheetDetailActivity.EXTRA_RECORD_DATE))
        }
    }

    /**
     * POSTs a JSON body to the stub server and returns the parsed JSON response; the bearer header
     * is only set when a token is given.
     */
    private fun post(path: String, body: String, token: String?): JsonObject {
        val c = URL(StubServer.url() + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        // Closing the output stream with use completes the body before the response is read.
        c.outputStream.use { it.write(body.toByteArray()) }
        // Any status other than 200 throws IllegalStateException naming the path and the code.
        check(c.responseCode == 200) { "$path: ${c.responseCode}" }
        // The whole response is read as UTF-8 and must be a JSON object, or parsing throws.
        return JsonParser.parseString(c.inputStream.readBytes().toString(Charsets.UTF_8)).asJsonObject
    }
}
