/*
 * Clocks workers in and out from Home through HomeSteps and checks the app's messages against the
 * stub server. The server side covers the worker's status, the single record's odometer and
 * timesheet, and the device-setting checks the app posts. A driver answers an odometer dialog at
 * each stamp. The part-timer cases cover a missing fix and skipping the check-out.
 */
package run.flare.dash

import android.view.View
import android.widget.Button
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/** J5 and J7: clocking in and out from Home (odometer policy, no location), and skipping. */
@RunWith(RobolectricTestRunner::class)
class ClockInOutTest {
    @get:Rule
    internal val home = HomeRule()
    /**
     * The button's label stands for the worker's state on screen: "Check in" or "Check out".
     */
    private fun HomeSteps.button() = view<Button>(R.id.home_time_start_button).text.toString()

    @Test
    fun driverClocksInAndOutWithOdometer() = with(home.open(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.DRIVER)!!
        assertEquals("Check in", button())
        stamp("Check in", reading = 12000)
        // snackbars() keeps every text seen since the last click, so a Snackbar that has already
        // gone still counts.
        await { "Checked in." in snackbars() }
        assertEquals("working", StubServer.status(id))
        assertEquals("Check out", button())
        val record = StubServer.records(id).single()
        // The first odometer entry holds the check-in reading as its distance.
        assertEquals(12000, record.getAsJsonArray("odometers")[0].asJsonObject.get("distance").asInt)
        // The device-setting check arrives after the stamp, so this waits for it, then ties it to
        // the new record's id.
        await { StubServer.deviceSettingChecks().size == 1 }
        assertEquals(record.get("id").asInt, StubServer.deviceSettingChecks()[0].get("record_id").asInt)
        assertTrue(StubServer.deviceSettingChecks()[0].get("isCorrectDeviceSetting").asBoolean)

        awaitNoSnackbar()
        stamp("Check out", reading = 12080)
        await { "Checked out." in snackbars() }
        assertEquals("before_work", StubServer.status(id))
        assertEquals("Check in", button())
        val timesheet = StubServer.records(id).single().getAsJsonObject("timesheet")
        assertTrue(timesheet.get("finished_at").asLong >= timesheet.get("started_at").asLong)
        // 12080 − 12000 = 80, compared with zero tolerance.
        assertEquals(80.0, timesheet.get("distance").asDouble, 0.0)
        // Check-out posts a second device-setting check.
        await { StubServer.deviceSettingChecks().size == 2 }
    }

    /**
     * A check-out reading below the check-in one is refused with a Snackbar and no attendance
     * dialog. This holds both in the first Home and after reopening; a reading equal to check-in
     * goes through.
     */
    @Test
    fun checkOutReadingBelowCheckInIsRefused() = with(home.open(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.DRIVER)!!
        stamp("Check in", reading = 12000)
        await { button() == "Check out" }
        // Refused with its message before the check-out dialog, in this Home and in one opened afresh.
        repeat(2) { reopened ->
            awaitNoSnackbar()
            // The second pass (reopened == 1) runs in a new MainActivity that is still logged in.
            if (reopened == 1) reopen()
            click(R.id.home_time_start_button)
            locate()
            // 11999 is one below the 12000 check-in reading.
            meter(11999)
            await { "The check-out odometer reading cannot be lower than the check-in reading." in snackbars() }
            // The refusal comes before the attendance dialog, which must never open.
            assertNull(dialog<DialogFragment>("WorkerAttendanceDialog"))
            assertEquals("working", StubServer.status(id))
        }
        // Equal to it is accepted.
        stamp("Check out", reading = 12000)
        await { StubServer.status(id) == "before_work" }
    }

    /**
     * With no GPS fix, the app waits, asks whether to check in anyway, and on OK still records a
     * check-in with a start time.
     */
    @Test
    fun withoutLocationTheAppAsksAndStampsAnyway() = with(home.open(TestSupport.PART_TIMER, TestSupport.PART_TIMER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.PART_TIMER)!!
        // Clicks without locate(), so no fix is ever fed.
        click(R.id.home_time_start_button)
        // No fix comes: after its wait the app asks.
        await(20_000) { alert() != null }
        assertEquals("Your location could not be obtained. Check in anyway?", alertMessage())
        alertOk()
        confirm("Check in")
        await { "Checked in." in snackbars() }
        assertEquals("working", StubServer.status(id))
        // started_at is still set, without any location.
        assertTrue(StubServer.records(id).single().getAsJsonObject("timesheet").get("started_at").asLong > 0)
        await { StubServer.deviceSettingChecks().size == 1 }
    }

    /**
     * The skip button only shows while the part-timer is checked in. Confirming it returns the
     * worker to before_work and leaves finished_at null.
     */
    @Test
    fun partTimerSkipsTheCheckOut() = with(home.open(TestSupport.PART_TIMER, TestSupport.PART_TIMER_PASSWORD)) {
        val id = StubServer.workerId(TestSupport.PART_TIMER)!!
        assertEquals(View.GONE, view<View>(R.id.home_time_skip_button).visibility)
        stamp("Check in")
        await { view<View>(R.id.home_time_skip_button).visibility == View.VISIBLE }

        awaitNoSnackbar()
        click(R.id.home_time_skip_button)
        // Skipping asks first, with an alert rather than a dialog fragment.
        assertEquals("Skip this check-out?", alertMessage())
        alertOk()
        await { "Done." in snackbars() }
        assertEquals("before_work", StubServer.status(id))
        // A skipped check-out leaves finished_at as JSON null, not a time.
        assertTrue(StubServer.records(id).single().getAsJsonObject("timesheet").get("finished_at").isJsonNull)
        assertEquals(View.GONE, view<View>(R.id.home_time_skip_button).visibility)
        assertEquals("Check in", button())
    }
}
