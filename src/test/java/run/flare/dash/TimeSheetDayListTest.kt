/*
 * Covers the day list for a date three days back that holds two seeded records. It checks the
 * rows, opening a record's detail, setting and clearing leave through the holiday and working
 * buttons, and rebinding a reused row. The records are read back through the app's repository
 * before the list is started with them. Each step is checked against both the screen and the stub
 * server's records.
 */
package run.flare.dash

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import run.flare.dash.TimesheetSteps.answerAlert
import run.flare.dash.TimesheetSteps.click
import run.flare.dash.TimesheetSteps.daysFromToday
import run.flare.dash.TimesheetSteps.dialog
import run.flare.dash.TimesheetSteps.key
import run.flare.dash.TimesheetSteps.logInToMain
import run.flare.dash.TimesheetSteps.record
import run.flare.dash.TimesheetSteps.row
import run.flare.dash.TimesheetSteps.shownText
import run.flare.dash.TimesheetSteps.text
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ui.timeSheetDayList.TimeSheetDayListActivity
import run.flare.dash.app.ui.timeSheetDayList.TimeSheetDayListAdapter
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity
import stubserver.StubServer

/** A day with several records: open one, take the day as leave, make it a working day again. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TimeSheetDayListTest {

    @Before
    fun setUp() = TestSupport.startServer()

    /**
     * A day with two records: rows, detail, leave on and leave off again.
     */
    @Test
    fun recordsOpenTheirDetailAndHolidayAndWorkingSetAndClearTheLeave() {
        logInToMain()
        val day = daysFromToday(-3)
        // Two records, 8 to 12 and 13 to 17, which the list shows in that order.
        record(day, 8, 12)
        record(day, 13, 17)
        // The intent carries the records read through the repository for the one-day range.
        val records = RecordRepositoryImpl().getMinorRecordList(key(day), key(day)).blockingGet()
        val list = TimesheetSteps.start(TimeSheetDayListActivity.createIntent(RuntimeEnvironment.getApplication(), records))
        val root = list.window.decorView
        val working = list.findViewById<View>(R.id.time_sheet_day_list_working_button)
        val holiday = list.findViewById<View>(R.id.time_sheet_day_list_holiday_button)
        // Leave type ids of the server's records that hold a leave object; a JSON null leave is
        // skipped, so an empty list means no leave.
        fun leaveTypeOnServer() = StubServer.records().mapNotNull { it.get("leave").takeIf { l -> l.isJsonObject }?.asJsonObject }
            .map { it.getAsJsonObject("leave_type").get("id").asInt }

        assertEquals(day.toStringDayMonthYear(), text(root, R.id.time_sheet_day_text_view))
        val rows = list.findViewById<RecyclerView>(R.id.time_sheet_day_list_recycler_view)
        assertEquals("08:00  IN", text(row(rows, 0), R.id.time_sheet_in_date_text_view))
        assertEquals("12:00  OUT", text(row(rows, 0), R.id.time_sheet_out_date_text_view))
        assertEquals("Kenji Sato", text(row(rows, 0), R.id.time_sheet_approver_text_view))
        // The second row opens the detail of the 13:00 record.
        row(rows, 1).performClick()
        val detail = TimesheetSteps.follow(list)
        assertEquals(TimeSheetDetailActivity::class.java, detail.javaClass)
        // The detail shows its times only after loading, so the test waits for them.
        TestSupport.waitUntil { text(detail.window.decorView, R.id.time_sheet_in_date_text_view) == "13:00  IN" }

        assertTrue(working.isSelected)
        click(root, R.id.time_sheet_day_list_holiday_button)
        val leaveDialog = dialog(list, "LeaveDialog").requireView()
        val types = leaveDialog.findViewById<RecyclerView>(R.id.dialog_leave_recycler_view)
        assertEquals(listOf("Paid leave", "Unpaid leave", "Half-day paid leave"),
            (0..2).map { shownText(row(types, it), R.id.dialog_leave_text_view) })
        // The second row, "Unpaid leave", is stored as leave type id 2.
        click(row(types, 1), R.id.dialog_leave_root_view)
        click(leaveDialog, R.id.dialog_leave_ok_button)
        TestSupport.waitUntil { holiday.isSelected }
        assertEquals(listOf(2), leaveTypeOnServer())
        assertFalse(working.isSelected)
        assertEquals("Unpaid leave", text(root, R.id.time_sheet_day_list_leave_reason_text_view))
        assertTrue(list.findViewById<View>(R.id.time_sheet_day_list_leave_reason_text_view).isShown)
        // A row that showed an approver, bound again to the leave record as lists reuse rows, shows none.
        val leave = RecordRepositoryImpl().getMinorRecordList(key(day), key(day)).blockingGet().first { it.leave != null }
        val adapter = TimeSheetDayListAdapter().apply { setData(listOf(records[0], leave)) }
        // Created with the list as parent, then bound first to the record with an approver and
        // then to the leave record.
        val reused = adapter.onCreateViewHolder(rows, 0)
        adapter.onBindViewHolder(reused, 0)
        assertEquals("Kenji Sato", text(reused.itemView, R.id.time_sheet_approver_text_view))
        adapter.onBindViewHolder(reused, 1)
        assertEquals("", text(reused.itemView, R.id.time_sheet_approver_text_view))

        // After the alert is confirmed, the leave is gone on the server and the reason is hidden.
        click(root, R.id.time_sheet_day_list_working_button)
        assertEquals("Change this day back to a working day?", answerAlert())
        TestSupport.waitUntil { working.isSelected }
        assertEquals(emptyList<Int>(), leaveTypeOnServer())
        assertFalse(holiday.isSelected)
        assertFalse(list.findViewById<View>(R.id.time_sheet_day_list_leave_reason_text_view).isShown)
    }
}
