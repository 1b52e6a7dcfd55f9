package run.flare.dash

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubserver.StubServer
import java.io.File

/**
 * Test and start support: the stubs/ server on a loopback port, with the settings pointed at it
 * before the app's API clients are first built, and the main looper run until a condition holds
 * (the app's network calls run on Rx io threads).
 */
object TestSupport {

    fun startServer() {
        val url = StubServer.start()
        System.setProperty("dash.api.url", url)
        System.setProperty("dash.telemetry.url", url)
        System.setProperty("dash.dynamo.url", url)
        StubServer.reset()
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
