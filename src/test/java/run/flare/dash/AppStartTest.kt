/*
 * Starts the app the way a launcher would, from the launch intent the package manager derives from
 * the manifest, with no one logged in, and expects the login activity to follow with its two
 * fields and its button.
 */
package run.flare.dash

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.ui.login.LoginActivity
import java.io.File

/**
 * The start: the launcher activity the manifest names, with nobody logged in, leads to the login
 * screen; its picture is written to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
class AppStartTest {

    /**
     * The stub server runs before the activity is built.
     */
    @Before
    fun setUp() = TestSupport.startServer()

    @Test
    fun launcherShowsLoginScreen() {
        val app = RuntimeEnvironment.getApplication() as DomingerApplication
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class comes from a name at run time, so the cast to Class<Activity> cannot be
        // checked.
        @Suppress("UNCHECKED_CAST")
        val main = TestSupport.launch(Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch))
        val login = TestSupport.next(main)
        assertEquals(LoginActivity::class.java, login.javaClass)
        assertNotNull(login.findViewById<EditText>(R.id.login_email_edit_text_view))
        assertNotNull(login.findViewById<EditText>(R.id.login_password_edit_text_view))
        assertEquals("Log in", login.findViewById<Button>(R.id.login_button).text.toString())
        // The system property dash.start.png can redirect the screenshot; otherwise it goes to
        // target/start.png.
        TestSupport.screenshot(login, File(System.getProperty("dash.start.png", "target/start.png")))
    }
}
