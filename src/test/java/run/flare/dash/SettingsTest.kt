/*
 * Checks the notifications and settings tabs, the information screen and the language picker, each
 * starting from a logged-in MainActivity. Approval requests are posted through
 * ApprovalRepositoryImpl and decided on the stub server, and then the tab is reopened to reload
 * the list. Switching tabs waits until the fragment in the content frame is resumed. The language
 * test also runs the app's RequestInterceptor on a throwaway OkHttp client to see the header it
 * adds.
 */
package run.flare.dash

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.hawk.Hawk
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import run.flare.dash.app.data.remote.interceptor.RequestInterceptor
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.move
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.ui.changeLanguage.ChangeLanguageActivity
import run.flare.dash.app.ui.information.InformationActivity
import stubserver.StubServer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** The notifications and settings tabs, the information screen and changing the language. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Application context used for permissions, colours and the shadow.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.startServer()
        // With both permissions held, logIn lands on MainActivity.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @Test
    fun notificationsTabListsApprovalHistoryOrSaysThereIsNone() {
        val main = loggedInMain()
        tab(main, R.id.navigation_notification)
        TestSupport.waitUntil { main.text(R.id.notification_worker_name_text_view) == "Aiko Tanaka" }
        // Before any request exists, the empty-state text shows.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.notification_nothing_text_view).visibility)

        val day = Date().move(-1)
        val start = at(day, 8, 55)
        val finish = at(day, 18, 10)
        val approvals = ApprovalRepositoryImpl()
        // Reason id 1 is shown as "Forgot to stamp" and id 3 as "Worked at another site", as the
        // row assertions below expect.
        approvals.postStartApproval(1, "Phone was flat", day.toStringDayMonthYearKey(), start.time, null, null).blockingGet()
        approvals.postFinishApproval(3, "Depot B", day.toStringDayMonthYearKey(), finish.time, null, null).blockingGet()
        // Only the check-in request has a non-null started_at, so that is the one approved and the
        // check-out stays pending.
        StubServer.decideApproval(StubServer.approvals().first { !it.get("started_at").isJsonNull }.get("id").asInt, true)
        // Leaving the tab and coming back makes the notifications screen load the list again.
        tab(main, R.id.navigation_setting)
        tab(main, R.id.navigation_notification)
        val list = main.findViewById<RecyclerView>(R.id.notification_recycler_view)
        // Both the adapter count and the laid-out children must reach 2 before rows can be read by
        // index.
        TestSupport.waitUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.notification_nothing_text_view).visibility)
        val date = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(day)
        // Newest first: the check-out request (pending), then the check-in one (approved).
        list.getChildAt(0).let { row ->
            assertEquals(View.GONE, row.findViewById<View>(R.id.item_notification_approval_history_in_time_layout).visibility)
            // Each row joins date, label and HH:mm time with newlines, for example 18:10 from
            // at(day, 18, 10).
            assertEquals("$date\nCheck out\n18:10", row.text(R.id.item_notification_approval_history_out_time_text_view))
            assertEquals("Worked at another site", row.text(R.id.item_notification_approval_history_out_time_approve_reason_text_view))
            assertEquals("Depot B", row.text(R.id.item_notification_approval_history_out_time_detail_text_view))
            val status = row.findViewById<TextView>(R.id.item_notification_approval_history_out_time_status_text)
            assertEquals("Pending", status.text.toString())
            // A pending status is drawn in darkGreen.
            assertEquals(ContextCompat.getColor(app, R.color.darkGreen), status.currentTextColor)
        }
        list.getChildAt(1).let { row ->
            assertEquals(View.GONE, row.findViewById<View>(R.id.item_notification_approval_history_out_time_layout).visibility)
            assertEquals("$date\nCheck in\n08:55", row.text(R.id.item_notification_approval_history_in_time_text_view))
            assertEquals("Forgot to stamp", row.text(R.id.item_notification_approval_history_in_time_approve_reason_text_view))
            assertEquals("Phone was flat", row.text(R.id.item_notification_approval_history_in_time_detail_text_view))
            assertEquals("Approved", row.text(R.id.item_notification_approval_history_in_time_status_text))
        }
    }

    @Test
    fun settingsTabShowsWorkerOpensInformationAndDebugDistance() {
        // Before the first login no worker is stored: the local read the tab makes fails, not waits.
        WorkerRepositoryImpl().getWorker(true).test().assertError(NoSuchElementException::class.java)
        val main = loggedInMain()
        // Home has stored the worker's regions by now.
        TestSupport.waitUntil { Hawk.contains("hawk.user.region.list") }
        tab(main, R.id.navigation_setting)
        TestSupport.waitUntil { main.text(R.id.setting_worker_name_text_view) == "Aiko Tanaka" }
        main.findViewById<Button>(R.id.setting_debug_distance_between_button).performClick()
        // With no location known yet, the debug button only shows a toast.
        assertEquals("No Location", ShadowToast.getTextOfLatestToast())

        main.findViewById<View>(R.id.setting_information_view).performClick()
        val info = TestSupport.next(main)
        assertEquals(InformationActivity::class.java, info.javaClass)
        val worker = info.findViewById<TextView>(R.id.information_worker_text_view).text.toString()
        for (line in listOf("ID : 101", "Name : Aiko Tanaka", "company id : 1", "DistanceSourceType : ODOMETER",
                "Region(latitude) : 35.681236", "Region(radius) : 300.0")) {
            // Each expected line must match a whole line of the text, and the full text is the
            // failure message.
            assertTrue(worker, worker.lines().contains(line))
        }
        assertTrue(info.findViewById<TextView>(R.id.information_app_text_view).text.startsWith("Version : 1.0"))
    }

    @Test
    fun pickedLanguageIsStoredAndMainComesBackInItsLocale() {
        val main = loggedInMain()
        tab(main, R.id.navigation_setting)
        main.findViewById<View>(R.id.setting_language_view).performClick()
        val languages = TestSupport.next(main)
        assertEquals(ChangeLanguageActivity::class.java, languages.javaClass)
        val list = languages.findViewById<RecyclerView>(R.id.change_language_recycler_view)
        // Three languages are listed, and Thai is the second row.
        TestSupport.waitUntil { list.childCount == 3 }
        val thai = list.getChildAt(1)
        assertEquals("Thai", thai.text(R.id.item_language_text_view))
        thai.performClick()
        // Picking a language first asks for confirmation, and the change applies only after the
        // positive button.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the work the confirmation posts, which stores the language and restarts
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("th", Hawk.get<String>("hawk.language.type"))
        val again = TestSupport.next(languages)
        assertEquals(MainActivity::class.java, again.javaClass)
        // The restarted MainActivity carries the th_TH locale in its configuration.
        assertEquals(Locale("th", "TH"), again.resources.configuration.locales[0])
        // The stored language also reaches outgoing requests as the X-LANGUAGE header.
        assertEquals("th", sentHeaders()["X-LANGUAGE"])
    }

    private fun loggedInMain() = TestSupport.logIn() as MainActivity

    private fun tab(main: MainActivity, id: Int) {
        main.findViewById<View>(id).performClick()
        // Waiting on isResumed, not only on presence, makes the fragment's views safe to read.
        TestSupport.waitUntil { main.supportFragmentManager.findFragmentById(R.id.frame_main_content)?.isResumed == true }
    }

    /** The headers the app's interceptor puts on a request now. */
    private fun sentHeaders(): Map<String, String> {
        var sent: Request? = null
        // The second interceptor runs after RequestInterceptor, captures the request as it was
        // changed, and answers 204 itself, so no network call is made.
        OkHttpClient.Builder().addInterceptor(RequestInterceptor()).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(204).message("")
                .body(ResponseBody.create(null, "")).build()
        }.build().newCall(Request.Builder().url(StubServer.url() + "/api/v1/me").build()).execute().close()
        // header() returns the last value of a name, so a header sent twice keeps only its last
        // value.
        return sent!!.headers().names().associateWith { sent!!.header(it)!! }
    }

    /**
     * Copies day and sets the hour and minute with seconds at 0. Milliseconds keep day's value,
     * which does not affect the HH:mm shown.
     */
    private fun at(day: Date, hour: Int, minute: Int): Date = Calendar.getInstance().apply {
        time = day; set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0)
    }.time

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * The same text reader as above, for views inside a list row or another activity.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
