package run.flare.dash

import com.orhanobut.hawk.Hawk
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    @Before
    fun setUp() = TestSupport.startServer()

    @Test
    fun loginStoresTokenRegistersDeviceAndOpensMain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val next = TestSupport.logIn()
        assertEquals(MainActivity::class.java, next.javaClass)
        assertEquals(StubServer.tokens().keys.single(), Hawk.get<String>("hawk.access.token"))
        assertEquals(1, StubServer.devices().size)
    }

    @Test
    fun withoutLocationPermissionLoginOpensLocationAccess() {
        assertEquals(LocationAccessActivity::class.java, TestSupport.logIn().javaClass)
        assertTrue(StubServer.tokens().isNotEmpty())
    }
}
