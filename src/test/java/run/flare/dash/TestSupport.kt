package run.flare.dash

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.provider.Settings
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import run.flare.dash.app.ui.login.LoginActivity
import stubserver.StubServer
import java.io.File

/**
 * Test and start support: the stubs/ server on a loopback port, with the settings pointed at it
 * before the app's API clients are first built, and the main looper run until a condition holds
 * (the app's network calls run on Rx io threads).
 */
object TestSupport {
    const val DRIVER = "driver@dash.example"
    const val DRIVER_PASSWORD = "driver-pass"
    const val PART_TIMER = "parttime@dash.example"
    const val PART_TIMER_PASSWORD = "parttime-pass"

    fun startServer() {
        // Answers to the last test's calls land now, not in the middle of this test.
        letCallsLand()
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities()
        // Material's SnackbarManager is one per process and holds its Snackbars weakly. A Snackbar an
        // earlier test left on screen (its timeout went with that test's looper queue) would make this
        // test's first one wait for it to slide away, and a waiting Snackbar that the garbage collector
        // takes meanwhile never shows.
        Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager")
            .apply { isAccessible = true }.set(null, null)
        val url = StubServer.start()
        System.setProperty("dash.api.url", url)
        System.setProperty("dash.telemetry.url", url)
        System.setProperty("dash.dynamo.url", url)
        StubServer.reset()
        // A device has an ANDROID_ID; Robolectric's starts empty.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
    }

    /** Logs in through the login screen and returns the activity it opens next. */
    fun logIn(email: String = DRIVER, password: String = DRIVER_PASSWORD): Activity {
        val login = launch(Robolectric.buildActivity(LoginActivity::class.java))
        login.findViewById<EditText>(R.id.login_email_edit_text_view).setText(email)
        login.findViewById<EditText>(R.id.login_password_edit_text_view).setText(password)
        login.findViewById<Button>(R.id.login_button).performClick()
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        return next(login)
    }

    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    /** Whether a user sees [view]: shown, with some of its area inside its window (a 0 px wide or high view has none). */
    fun onScreen(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    /** Fails unless a user sees [view] (see [onScreen]). */
    fun checkOnScreen(view: View) = check(onScreen(view)) { "${view.resources.getResourceEntryName(view.id)} is not on screen" }

    /** Starts an activity the way Android does and returns it resumed and visible. */
    fun <T : Activity> launch(controller: ActivityController<T>): T = controller.setup().get()

    /** Follows the activity start the given activity made, as Android would. */
    fun next(from: Activity): Activity {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no activity was started" }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return launch(Robolectric.buildActivity(cls, intent))
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/**
 * Runs the main looper until the app's calls to the stub server have landed and it stays quiet, so a
 * finished test's requests don't answer into the next test (whose server reset forgot their token).
 */
internal fun letCallsLand(quietMs: Long = 300, timeoutMs: Long = 5_000) {
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + timeoutMs
    var quietSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
        if (!looper.isIdle) {
            looper.idle()
            quietSince = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - quietSince >= quietMs) return
        Thread.sleep(20)
    }
}
