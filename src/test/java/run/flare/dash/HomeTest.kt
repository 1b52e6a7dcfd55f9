/*
 * Exercises the home screen after login against a local stub server, driving the app's own
 * repositories to set up server state before MainActivity is launched. Every test starts the
 * server and readies the device in setUp, then logs in either through the UI or directly with
 * LoginRepositoryImpl. The remote config tests write a properties file and point the app at it
 * through a system property, which tearDown clears so later tests see no config. Results are read
 * back from views, from Hawk keys and from the intents and fragments Robolectric records.
 */
package run.flare.dash

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.orhanobut.hawk.Hawk
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.data.repository.LoginRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.move
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.ui.common.dialog.UpdateRequestDialog
import run.flare.dash.app.ui.login.LoginActivity
import run.flare.dash.flareAnalytics.FlareAnalyticsPreferencesHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Home after login: worker, date and time, the stamp buttons, the banner, a 401, and Remote Config. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * Application context, used here only to initialise the analytics preferences before reading
     * them.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startServer()
        HomeSteps.readyDevice()
    }

    @After
    fun tearDown() {
        // remoteConfig sets this property for the app to read; clearing it stops one test's config
        // from reaching the next.
        System.clearProperty("dash.remote.config")
    }

    @Test
    fun afterLoginHomeShowsWorkerDateTimeAndCheckIn() {
        // With the device made ready in setUp, logIn is expected to land on MainActivity, so the
        // cast holds.
        val main = TestSupport.logIn() as MainActivity
        // The worker's name is filled in asynchronously, so the test waits on it before checking
        // the rest of the header.
        TestSupport.waitUntil { main.text(R.id.home_worker_name_text_view) == "Aiko Tanaka" }
        // The date is recomputed here with the same pattern, so a run that crosses midnight
        // between the two reads could disagree.
        assertEquals(SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date()), main.text(R.id.home_date_text_view))
        // Only the HH:mm shape is checked, because the clock keeps moving during the test.
        assertTrue(main.text(R.id.home_time_text_view).matches(Regex("\\d\\d:\\d\\d")))
        assertEquals("Check in", main.text(R.id.home_time_start_button))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.home_time_start_button).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.home_time_skip_button).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.home_header_notification_view).visibility)
    }

    @Test
    fun atWorkHomeShowsCheckOutAndSkipOnlyForPartTimers() {
        // Both workers run in one test; each iteration logs in again, replacing the stored session
        // of the one before.
        for ((email, password, skip) in listOf(
            Triple(TestSupport.PART_TIMER, TestSupport.PART_TIMER_PASSWORD, View.VISIBLE),
            Triple(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD, View.GONE))) {
            LoginRepositoryImpl().login(email, password).blockingGet()
            // Note the argument order, longitude before latitude. The latitude equals the region
            // latitude the information screen shows in SettingsTest.
            WorkerRepositoryImpl().postWorkStart(Date(), REGION_LONGITUDE, REGION_LATITUDE).blockingGet()
            val main = launchMain()
            // "Check out" on the start button is the sign that the home screen has seen the open
            // work start.
            TestSupport.waitUntil { main.text(R.id.home_time_start_button) == "Check out" }
            // The email is the assertion message, so a failure names the worker it failed for.
            assertEquals(email, skip, main.findViewById<Button>(R.id.home_time_skip_button).visibility)
        }
    }

    @Test
    fun incompleteRecordsOnTheServerShowTheBanner() {
        LoginRepositoryImpl().login(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD).blockingGet()
        // move(-1) gives the same time one day earlier.
        val yesterday = Date().move(-1)
        // The test expects a check-in approval request dated yesterday to be enough for the
        // incomplete-records banner to appear.
        ApprovalRepositoryImpl().postStartApproval(1, "", yesterday.toStringDayMonthYearKey(), yesterday.time, null, null).blockingGet()
        val main = launchMain()
        // Reaching VISIBLE within the wait is the whole assertion.
        TestSupport.waitUntil { main.findViewById<View>(R.id.home_header_notification_view).visibility == View.VISIBLE }
    }

    @Test
    fun unauthorizedFromServerSendsUserToLogin() {
        LoginRepositoryImpl().login(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD).blockingGet()
        // The server forgets the token (as after a logout elsewhere); the app still holds it.
        LoginRepositoryImpl().logout(TestSupport.DRIVER_PASSWORD).blockingGet()
        // The first authenticated call now gets a 401 from the server.
        val main = launchMain()
        // The token is blanked to an empty string, not removed, so the wait compares against "".
        TestSupport.waitUntil { Hawk.get<String>("hawk.access.token") == "" }
        val login = TestSupport.next(main)
        assertEquals(LoginActivity::class.java, login.javaClass)
        // The stored user id is reset to Int.MIN_VALUE rather than deleted.
        assertEquals(Int.MIN_VALUE, Hawk.get<Int>("hawk.user.id"))
    }

    @Test
    fun remoteConfigAskForUpdateAndStoresLimits() {
        // A requested version of 1.0 makes the dialog appear, while 0.9 in remoteConfigRules does
        // not. "enable" applies the limit to every worker.
        remoteConfig("update_request_version=1.0\nenable_cached_region_event_limit=enable\ncached_region_event_limit=50\n" +
            "flare_analytics_sensor_ms_duration=200\n")
        LoginRepositoryImpl().login(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD).blockingGet()
        val main = launchMain()
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentByTag("UpdateRequestDialog") != null }
        // The limit from the config is stored as an Int in Hawk.
        assertEquals(50, Hawk.get<Int>("hawk.cached.region.event.limit"))
        // The helper has to be initialised before read; the default of 0 proves that 200 came from
        // the config.
        FlareAnalyticsPreferencesHelper.init(app)
        assertEquals(200, FlareAnalyticsPreferencesHelper.read("FA_SENSOR_MS_DURATION", 0))
        val dialog = main.supportFragmentManager.findFragmentByTag("UpdateRequestDialog") as UpdateRequestDialog
        dialog.requireView().findViewById<Button>(R.id.dialog_force_update_ok_button).performClick()
        // Tapping OK opens the store listing through an ACTION_VIEW intent, which Robolectric
        // records instead of starting.
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("https://play.google.com/store/apps/details?id=run.flare.dash", store.dataString)
    }

    @Test
    fun remoteConfigRules() {
        // An older requested version asks for nothing. "selected" applies the limit only when the
        // worker's company (1) is one of the listed ids; it reads the loaded worker, hence the resumes.
        remoteConfig("update_request_version=0.9\nenable_cached_region_event_limit=selected\n" +
            "enable_cached_region_event_limit_agency_ids=11,12\ncached_region_event_limit=70.9\n")
        LoginRepositoryImpl().login(TestSupport.DRIVER, TestSupport.DRIVER_PASSWORD).blockingGet()
        // setup() keeps the controller so the test can pause and resume; launchMain returns only
        // the activity.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        TestSupport.waitUntil { controller.get().text(R.id.home_worker_name_text_view).isNotEmpty() }
        controller.pause().resume()
        // Company 1 is not among 11 and 12, so nothing is stored under the key.
        assertNull(Hawk.get<Int>("hawk.cached.region.event.limit"))
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("UpdateRequestDialog"))
        // The new file takes effect at the next resume, because the property now points to it.
        remoteConfig("enable_cached_region_event_limit=selected\nenable_cached_region_event_limit_agency_ids=11,1\ncached_region_event_limit=70.9\n")
        controller.pause().resume()
        // 70.9 is stored as 70, so the fractional part is dropped.
        TestSupport.waitUntil { Hawk.get<Int>("hawk.cached.region.event.limit") == 70 }
        remoteConfig("enable_cached_region_event_limit=disable\n")
        controller.pause().resume()
        // With the limit disabled, the test expects the key to hold 100 rather than be removed.
        TestSupport.waitUntil { Hawk.get<Int>("hawk.cached.region.event.limit") == 100 }
    }

    private fun remoteConfig(text: String) {
        // Each call makes a new temporary file, deleted when the JVM exits, and points the
        // property at the newest one.
        val file = File.createTempFile("remote", ".properties").apply { deleteOnExit(); writeText(text) }
        System.setProperty("dash.remote.config", file.path)
    }

    private fun launchMain(): MainActivity = TestSupport.launch(Robolectric.buildActivity(MainActivity::class.java))

    /**
     * Reads a TextView's current text as a String.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private companion object {
        const val REGION_LATITUDE = 35.681236
        const val REGION_LONGITUDE = 139.767125
    }
}
