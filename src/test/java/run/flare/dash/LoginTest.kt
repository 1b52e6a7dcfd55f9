/*
 * Checks login end to end against the stub server, plus one error-mapping case on LoginViewModel
 * alone. Whether the granted location permissions are there decides if login lands on MainActivity
 * or on LocationAccessActivity. Server state is read back through StubServer's tokens and devices.
 */
package run.flare.dash

import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.ui.locationAccess.LocationAccessActivity
import stubserver.StubServer
import android.Manifest
import android.widget.Button
import android.widget.EditText
import org.robolectric.Robolectric
import run.flare.dash.app.ui.login.LoginActivity
import run.flare.dash.app.ui.login.LoginViewModel
import android.os.Looper
import okhttp3.MediaType
import okhttp3.ResponseBody
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = TestSupport.startServer()

    @Test
    fun loginStoresTokenRegistersDeviceAndOpensMain() {
        // Granting both permissions up front makes login continue to MainActivity, unlike the test
        // without them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val next = TestSupport.logIn()
        assertEquals(MainActivity::class.java, next.javaClass)
        // single() fails unless the server holds exactly one token, and the app must have stored
        // that same one.
        assertEquals(StubServer.tokens().keys.single(), Hawk.get<String>("hawk.access.token"))
        assertEquals(1, StubServer.devices().size)
    }

    @Test
    fun anErrorPageThatIsNotJsonStillGivesItsStatus() {
        // The view model is used without an activity, so its error handling is checked in
        // isolation.
        val model = LoginViewModel()
        var shown: String? = null
        // observeForever needs no lifecycle owner, and peekContent reads the event without marking
        // it handled.
        model.errorLogin.observeForever { shown = it.peekContent() }
        // The HTML body cannot be read as a JSON error, so the message falls back to the status
        // code: 502 gives "Unknown Error 502".
        model.handleError(HttpException(Response.error<Any>(502, ResponseBody.create(MediaType.get("text/html"), "<html>Bad Gateway</html>"))))
        // The LiveData value is delivered on the main looper, so it must be idled before checking.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Unknown Error 502", shown)
    }

    @Test
    fun withoutLocationPermissionLoginOpensLocationAccess() {
        // No permission is granted here, so login stops at the location onboarding even though the
        // server issued a token.
        assertEquals(LocationAccessActivity::class.java, TestSupport.logIn().javaClass)
        assertTrue(StubServer.tokens().isNotEmpty())
    }

    @Test
    fun emptyIdEmptyPasswordAndWrongPasswordShowTheirMessage() {
        val login = TestSupport.launch(Robolectric.buildActivity(LoginActivity::class.java))
        val email = login.findViewById<EditText>(R.id.login_email_edit_text_view)
        val password = login.findViewById<EditText>(R.id.login_password_edit_text_view)
        // Waiting for the previous snackbar to go first stops an old message from satisfying the
        // next wait.
        fun tapLoginShows(message: String) {
            TimesheetSteps.awaitNoSnackbar(login)
            login.findViewById<Button>(R.id.login_button).performClick()
            // lastOrNull reads the newest snackbar text and is null when none is shown yet.
            TestSupport.waitUntil { HomeSteps.texts(login.window.decorView, R.id.snackbar_text).lastOrNull() == message }
        }
        tapLoginShows("Please enter your ID.")
        email.setText(TestSupport.DRIVER)
        tapLoginShows("Please enter your password.")
        password.setText("wrong-pass")
        // The wrong password reaches the server, and its 401 is shown with its code.
        tapLoginShows("Unauthorized code:401")
        // No token was issued and no activity was started by any of the three taps.
        assertTrue(StubServer.tokens().isEmpty())
        assertNull(shadowOf(login).nextStartedActivity)
    }
}
