/*
 * Robolectric tests of the Timesheet tab. Each test logs in, seeds records (and odometer readings)
 * through the repositories, then opens the tab and checks the week's rows, the summaries, week
 * navigation, which screen a day opens, the return to login on an expired token, and the ISO date
 * key. The fields today, todayIndex and monday are computed once per test instance, and every date
 * the tests assert is derived from them. openTab must run after logInToMain, because it drains the
 * activities started so far.
 */
package run.flare.dash

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import run.flare.dash.TimesheetSteps.at
import run.flare.dash.TimesheetSteps.click
import run.flare.dash.TimesheetSteps.logInToMain
import run.flare.dash.TimesheetSteps.record
import run.flare.dash.TimesheetSteps.row
import run.flare.dash.TimesheetSteps.text
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.repository.OdometerRepositoryImpl
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.ext.move
import run.flare.dash.app.ext.toDate
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ext.toStringMonthYear
import run.flare.dash.app.ui.login.LoginActivity
import run.flare.dash.app.ui.timeSheetDayList.TimeSheetDayListActivity
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/** The Timesheet tab: the week's days and the server's summaries, moving by week, opening a day. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1000dp")
class WeeklyTimesheetTest {

    /**
     * Runs before each test, so that logInToMain and the repositories have a server to answer
     * them.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    private val today = Date()
    /** Position of today in a Monday-to-Sunday week. */
    private val todayIndex = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7
    /**
     * Steps back todayIndex days, so the first row of the current week and the min date header are
     * both this day.
     */
    private val monday = today.move(-todayIndex)

    private fun openTab(main: Activity): RecyclerView {
        // Consumes every queued start, such as those left by login, so that a later
        // peekNextStartedActivity sees only what a click in the tab starts.
        while (shadowOf(main).nextStartedActivity != null) Unit
        click(main.window.decorView, R.id.navigation_time_sheet)
        val list = main.findViewById<RecyclerView>(R.id.time_sheet_recycler_view)
        // The list turns visible once the week has loaded, so rows can be read after this point.
        TestSupport.waitUntil { list.visibility == View.VISIBLE }
        return list
    }

    /**
     * After a back or forward click the list reloads asynchronously, and row 0 keeps showing the
     * old Monday until the new week has arrived.
     */
    private fun waitForWeek(list: RecyclerView, firstDay: Date) =
        TestSupport.waitUntil { text(row(list, 0), R.id.item_time_sheet_day_month_year_text_view) == firstDay.toStringDayMonthYear() }

    @Test
    fun weekShowsDaysTodayWeekendsWarningsAndServerSummariesAndMovesByWeek() {
        val main = logInToMain()
        // monday.move(-7) is last Monday, so -6 is last Tuesday and -5 is last Wednesday, the rows
        // with index 1 and 2 of the previous week.
        val lastTuesday = monday.move(-6)
        val lastWednesday = monday.move(-5)
        // The record runs from 01:00 to 03:00, giving 2.0 hours with no overtime and no odometer,
        // which is the current week's summary.
        record(today, 1, 3)
        val long = record(lastTuesday, 8, 17.5)
        // The odometer reads 1200 at the start and 1342 at the finish, a distance of 142 km, shown
        // as "142.00". The 8 to 17.5 record gives 9.5 hours, of which 1.5 count as OT.
        OdometerRepositoryImpl().update(long.id!!, OdometerStatusType.WORK_START, 1200, at(lastTuesday, 8)).blockingGet()
        OdometerRepositoryImpl().update(long.id!!, OdometerStatusType.WORK_FINISH, 1342, at(lastTuesday, 17.5)).blockingGet()
        // A record with no end is the one that raises the warning icon on last Wednesday's row.
        record(lastWednesday, 8, null)
        val list = openTab(main)

        assertEquals(monday.toStringDayMonthYear(), text(main.window.decorView, R.id.time_sheet_select_min_date_text_view))
        assertEquals(monday.move(6).toStringDayMonthYear(), text(main.window.decorView, R.id.time_sheet_select_max_date_text_view))
        assertEquals("Aiko Tanaka", text(main.window.decorView, R.id.time_sheet_worker_name_text_view))
        val colour = { id: Int -> ContextCompat.getColor(main, id) }
        listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun").forEachIndexed { i, name ->
            val day = row(list, i)
            assertEquals(name, text(day, R.id.item_time_sheet_day_of_the_week_text_view))
            assertEquals(monday.move(i).toStringDayMonthYear(), text(day, R.id.item_time_sheet_day_month_year_text_view))
            // Saturday (index 5) is blue, Sunday (index 6) is red, and weekdays are black.
            assertEquals(colour(if (i == 5) R.color.blue else if (i == 6) R.color.red else R.color.black),
                day.findViewById<TextView>(R.id.item_time_sheet_day_of_the_week_text_view).currentTextColor)
            assertEquals(i == todayIndex, day.findViewById<View>(R.id.item_time_sheet_current_point_view).isSelected)
            assertEquals(View.GONE, day.findViewById<View>(R.id.item_time_sheet_warning_image_view).visibility)
        }
        // Last Tuesday can fall in the previous month. The monthly summary adds its 9.5 hours and
        // 142 km to today's 2.0 only when the two days share a month: 2.0 + 9.5 = 11.5.
        val inMonth = lastTuesday.toStringMonthYear() == today.toStringMonthYear()
        assertSummary(row(list, 7), "Weekly summary", "2.0 (OT 0.0)", "0.00")
        assertSummary(row(list, 8), "${today.toStringMonthYear()} Monthly summary",
            if (inMonth) "11.5 (OT 1.5)" else "2.0 (OT 0.0)", if (inMonth) "142.00" else "0.00")

        // The min date header changes as soon as the button is clicked, while the rows need
        // waitForWeek.
        click(main.window.decorView, R.id.time_sheet_select_date_back_button)
        assertEquals(monday.move(-7).toStringDayMonthYear(), text(main.window.decorView, R.id.time_sheet_select_min_date_text_view))
        waitForWeek(list, monday.move(-7))
        // The open Wednesday record adds no hours and no distance to the weekly total.
        assertSummary(row(list, 7), "Weekly summary", "9.5 (OT 1.5)", "142.00")
        (0..6).forEach { i ->
            val day = row(list, i)
            // Only index 2, last Wednesday, has a warning, and its current point is made INVISIBLE
            // rather than GONE. No row is selected because today is not in this week.
            assertEquals(if (i == 2) View.VISIBLE else View.GONE, day.findViewById<View>(R.id.item_time_sheet_warning_image_view).visibility)
            assertEquals(if (i == 2) View.INVISIBLE else View.VISIBLE, day.findViewById<View>(R.id.item_time_sheet_current_point_view).visibility)
            assertEquals(false, day.findViewById<View>(R.id.item_time_sheet_current_point_view).isSelected)
        }

        // Returning to the current week brings the summary back to today's 2.0 hours.
        click(main.window.decorView, R.id.time_sheet_select_date_forward_button)
        waitForWeek(list, monday)
        assertSummary(row(list, 7), "Weekly summary", "2.0 (OT 0.0)", "0.00")
    }

    private fun assertSummary(row: View, header: String, time: String, km: String) {
        assertEquals(header, text(row, R.id.time_sheet_summary_header_text_view))
        assertEquals(time, text(row, R.id.time_sheet_summary_total_time_text_view))
        assertEquals(km, text(row, R.id.time_sheet_summary_distance_text_view))
    }

    @Test
    fun aDayOpensAnEmptyDetailItsRecordOrItsDayList() {
        val main = logInToMain()
        // These are the first two weekdays other than today. For example, if today is Monday (0),
        // emptyIndex is 1 and busyIndex is 2.
        val (emptyIndex, busyIndex) = (0..6).filter { it != todayIndex }
        record(today, 1, 3)
        record(monday.move(busyIndex), 8, 12)
        record(monday.move(busyIndex), 13, 17)
        val list = openTab(main)

        // Clicks a row, waits until a start has been queued, and returns the activity that
        // TimesheetSteps.follow yields for it.
        fun open(index: Int): Activity {
            row(list, index).performClick()
            TestSupport.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
            return TimesheetSteps.follow(main)
        }
        // A day with exactly one record opens its detail screen.
        val one = open(todayIndex)
        assertEquals(TimeSheetDetailActivity::class.java, one.javaClass)
        assertEquals(today.toStringDayMonthYear(), text(one.window.decorView, R.id.time_sheet_date_text_view))
        // The times load after the screen opens, so the test polls until the IN time appears.
        TestSupport.waitUntil { text(one.window.decorView, R.id.time_sheet_in_date_text_view) == "01:00  IN" }
        assertEquals("03:00  OUT", text(one.window.decorView, R.id.time_sheet_out_date_text_view))

        // A day with no record also opens the detail screen, with placeholder times and the
        // holiday button shown.
        val none = open(emptyIndex)
        assertEquals(TimeSheetDetailActivity::class.java, none.javaClass)
        assertEquals(monday.move(emptyIndex).toStringDayMonthYear(), text(none.window.decorView, R.id.time_sheet_date_text_view))
        assertEquals("■■:■■", text(none.window.decorView, R.id.time_sheet_in_date_text_view))
        assertEquals(View.VISIBLE, none.findViewById<View>(R.id.time_sheet_holiday_button).visibility)

        // A day with two records opens the day list instead, with one item per record.
        val several = open(busyIndex)
        assertEquals(TimeSheetDayListActivity::class.java, several.javaClass)
        assertEquals(monday.move(busyIndex).toStringDayMonthYear(), text(several.window.decorView, R.id.time_sheet_day_text_view))
        assertEquals(2, several.findViewById<RecyclerView>(R.id.time_sheet_day_list_recycler_view).adapter!!.itemCount)
    }

    @Test
    fun anExpiredSessionOnReloadReturnsToLogin() {
        val main = logInToMain()
        openTab(main)
        // Replacing the stored token makes the reload triggered by the back button fail
        // authentication.
        Hawk.put("hawk.access.token", "expired")
        click(main.window.decorView, R.id.time_sheet_select_date_back_button)
        val app = RuntimeEnvironment.getApplication()
        // LoginActivity is started from the application context, so the test watches the
        // application's shadow and not main's.
        TestSupport.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // The expired token is cleared to an empty string.
        assertEquals("", Hawk.get<String>("hawk.access.token"))
    }

    /** The key the server compares record dates and date_from/date_to by: ISO days, whatever the language. */
    @Test
    fun dateKeyIsTheIsoDayInEveryAppLanguage() {
        logInToMain()
        val day = today.move(-1)
        val created = record(day, 8, 9)
        val saved = Locale.getDefault()
        try {
            // These locales differ in their default calendar and numerals, so a key formatted with
            // the default locale could differ from the ISO form.
            for (locale in listOf(Locale("th", "TH"), Locale("my", "MM"), Locale("ja", "JP"), Locale.US)) {
                Locale.setDefault(locale)
                // 23:59 still yields the same day key, so late times of day stay on their own
                // date.
                val late = GregorianCalendar(2021, Calendar.MARCH, 9, 23, 59).time
                assertEquals("2021-03-09", late.toStringDayMonthYearKey())
                assertEquals(GregorianCalendar(2021, Calendar.MARCH, 9).time, "2021-03-09".toDate())
                // Keys in this form compare as strings in date order: March sorts before November.
                assertTrue("2021-03-09" < GregorianCalendar(2021, Calendar.NOVEMBER, 1).time.toStringDayMonthYearKey())
                // The day the app asks for is the day the server stored the record under.
                val found = RecordRepositoryImpl().getMinorRecordList(day.toStringDayMonthYearKey(), day.toStringDayMonthYearKey()).blockingGet()
                assertEquals(listOf(created.id), found.map { it.id })
                // The server hands back the date as an ISO day, equal to yesterday by java.time.
                assertEquals(java.time.LocalDate.now().minusDays(1).toString(), found.single().date)
            }
        } finally {
            // Restores the default locale so that later tests format dates as before.
            Locale.setDefault(saved)
        }
    }
}
