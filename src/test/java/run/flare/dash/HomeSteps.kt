package run.flare.dash

import android.Manifest
import android.app.AlertDialog
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.ui.MainActivity
import java.time.Duration

/**
 * Home as a user meets it: a logged-in worker on a device whose checks pass (location on and
 * granted, battery optimisation ignored, power save off). Robolectric runs no service by itself, so
 * [deliverServiceCalls] plays Android's part for the LocationService starts and stops the app asks
 * for; [locate] feeds the GPS provider.
 */
internal class HomeSteps(email: String, password: String) {
    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(LocationManager::class.java)
    /** LocationService while Android would have it running. */
    var service: ServiceController<LocationService>? = null
        private set
    private var startId = 0
    private var fixes = 0
    private val seen = linkedSetOf<String>()
    var main: MainActivity
        private set

    init {
        readyDevice()
        main = TestSupport.logIn(email, password) as MainActivity
        await { view<View>(R.id.home_time_start_button).visibility == View.VISIBLE }
    }

    /** The app opened again from the launcher, as after its process was ended: a new Home, still logged in. */
    fun reopen() {
        main = TestSupport.launch(Robolectric.buildActivity(MainActivity::class.java))
        await { view<View>(R.id.home_time_start_button).visibility == View.VISIBLE }
    }

    fun <T : View> view(id: Int): T = main.findViewById(id)
    fun click(id: Int) = view<View>(id).also { seen.clear() }.performClick().also { idle() }

    /** Runs the main looper (its clock moving on, for postDelayed dialogs) until [condition] holds. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            deliverServiceCalls()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            snackbars()
            if (condition()) return
            check(System.currentTimeMillis() < end) {
                "not met in $timeoutMs ms; snackbars ${snackbars()}, dialogs ${main.supportFragmentManager.fragments.map { it.tag }}"
            }
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Creates LocationService on its first start, hands it each start command, destroys it on a stop. */
    fun deliverServiceCalls() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            if (intent.component?.className != LocationService::class.java.name) continue
            val s = service ?: Robolectric.buildService(LocationService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadowOf(app).nextStoppedService ?: break
            if (intent.component?.className == LocationService::class.java.name) stopService()
        }
    }

    /** Ends the tracking the app's own way, so that no flush or stop of this test's service outlives it. */
    fun finish() {
        if (service != null) run.flare.dash.app.manager.LocationManager.stopLocation()
        runCatching { await(5_000) { service == null } }
        stopService()
    }

    private fun stopService() {
        service?.destroy()
        service = null
    }

    /** The location the app asks for after a tap: the service it starts, and a fix for it (only queued without [idleAfter]). */
    fun locate(latitude: Double = REGION_LAT, longitude: Double = REGION_LNG, idleAfter: Boolean = true) {
        deliverServiceCalls()
        fix(latitude, longitude, idleAfter)
    }

    /** A GPS fix; each one a few seconds and some metres on from the last, so the request's 1 s / 5 m let it through. */
    private fun fix(latitude: Double, longitude: Double, idleAfter: Boolean) {
        fixes++
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude + fixes * 0.0001
            this.longitude = longitude
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = fixes * 3_000_000_000L
        })
        if (idleAfter) idle()
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : DialogFragment> dialog(tag: String): T? =
        (main.supportFragmentManager.findFragmentByTag(tag) as T?)?.takeIf { it.view != null && it.isAdded }

    fun <T : DialogFragment> awaitDialog(tag: String): T {
        await { dialog<T>(tag) != null }
        return dialog(tag)!!
    }

    fun DialogFragment.click(id: Int) = requireView().findViewById<View>(id).also { TestSupport.checkOnScreen(it); seen.clear() }.performClick().also { idle() }
    fun DialogFragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    fun DialogFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** The odometer dialog, answered with [reading]. */
    fun meter(reading: Int) = awaitDialog<DialogFragment>("MeterDialog").run {
        type(R.id.dialog_meter_edit_text, reading.toString())
        click(R.id.dialog_meter_send_button)
    }

    /** The attendance dialog: its title, then its button. */
    fun confirm(title: String) = awaitDialog<DialogFragment>("WorkerAttendanceDialog").run {
        assertEquals(title, text(R.id.dialog_title_text_view))
        click(R.id.dialog_start_button)
    }

    /** A check-in or check-out from the Home button, at a fix in the region. */
    fun stamp(title: String, reading: Int? = null) {
        click(R.id.home_time_start_button)
        locate()
        reading?.let { meter(it) }
        confirm(title)
    }

    fun alert(): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }
    fun alertMessage() = shadowOf(alert()!!).message.toString()
    fun alertOk() = alert()!!.getButton(AlertDialog.BUTTON_POSITIVE).also { seen.clear() }.performClick().also { idle() }

    /** The texts of the Snackbars shown since the last click (each await looks), to see short-lived ones too. */
    fun snackbars(): List<String> = seen.apply { addAll(texts(main.window.decorView, com.google.android.material.R.id.snackbar_text)) }.toList()

    /** Lets time pass until no Snackbar shows (see [TimesheetSteps.awaitNoSnackbar]). */
    fun awaitNoSnackbar() = await { texts(main.window.decorView, com.google.android.material.R.id.snackbar_text).isEmpty() }

    /** Clicks row [position] of a dialog's list. */
    fun clickRow(dialog: DialogFragment, listId: Int, position: Int, rowViewId: Int) {
        await { dialog.requireView().findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position) != null }
        dialog.requireView().findViewById<RecyclerView>(listId).findViewHolderForAdapterPosition(position)!!
            .itemView.findViewById<View>(rowViewId).also { TestSupport.checkOnScreen(it) }.performClick()
        idle()
    }

    companion object {
        /** A device on which every check of MainActivity passes, so no dialog covers Home. */
        fun readyDevice() {
            val app = RuntimeEnvironment.getApplication()
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            val power = app.getSystemService(PowerManager::class.java)
            shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
            shadowOf(power).setIsPowerSaveMode(false)
            shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        }

        /** The seed's one work region (radius 300 m). */
        const val REGION_LAT = 35.681236
        const val REGION_LNG = 139.767125

        /** The texts of the views with [id] under [root]; with [onScreenOnly], of those a user sees alone. */
        fun texts(root: View, id: Int, onScreenOnly: Boolean = false): List<String> = when {
            root.id == id && root is TextView -> if (onScreenOnly && !TestSupport.onScreen(root)) emptyList() else listOf(root.text.toString())
            root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), id, onScreenOnly) }
            else -> emptyList()
        }
    }
}

/** Each test's own stub server, and the Home it opens ([open]) ended at its end. */
internal class HomeRule : ExternalResource() {
    private var home: HomeSteps? = null

    override fun before() = TestSupport.startServer()

    override fun after() {
        home?.finish()
    }

    fun open(email: String, password: String) = HomeSteps(email, password).also { home = it }
}
