/*
 * Covers the location onboarding screen, the chain of device-setting dialogs MainActivity shows,
 * and the bottom navigation tabs. The test drives LocationManager and PowerManager through their
 * Robolectric shadows to make each device setting met or unmet. It then taps dialog buttons and
 * inspects the recorded permission requests and started intents. Pausing and resuming the activity
 * stands in for coming back from a settings screen, which makes MainActivity check the settings
 * again.
 */
package run.flare.dash

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.ui.home.HomeFragment
import run.flare.dash.app.ui.locationAccess.LocationAccessActivity
import run.flare.dash.app.ui.notification.NotificationFragment
import run.flare.dash.app.ui.setting.SettingFragment
import run.flare.dash.app.ui.weeklyAttendanceList.WeeklyAttendanceListFragment

/** Location onboarding, the device checks on MainActivity and the bottom navigation. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Application context whose shadow is used to grant permissions.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow switches the device's location services on and off.
     */
    private val location = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Its shadow controls battery-optimization exemption and power-save mode.
     */
    private val power = app.getSystemService(PowerManager::class.java)

    @Before
    fun setUp() = TestSupport.startServer()

    @Test
    fun locationAccessNextAsksForLocationAndOpensMain() {
        // No permission is granted yet, so login lands on LocationAccessActivity.
        val access = TestSupport.logIn()
        assertEquals(LocationAccessActivity::class.java, access.javaClass)
        access.findViewById<Button>(R.id.location_access_next_button).performClick()
        // An explanatory dialog comes before the system request, and its OK button leads on to it.
        tapOk(ShadowAlertDialog.getLatestAlertDialog())
        val request = shadowOf(access).lastRequestedPermission
        // The onboarding screen uses request code 1001, while MainActivity uses 1000.
        assertEquals(1001, request.requestCode)
        val asked = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
        assertArrayEquals(asked, request.requestedPermissions)
        // The shadow is granted first so the activity's own permission checks pass when the
        // callback runs.
        shadowOf(app).grantPermissions(*asked)
        // IntArray(3) is three zeros, which is PERMISSION_GRANTED for each of the three
        // permissions.
        access.onRequestPermissionsResult(1001, asked, IntArray(3))
        assertEquals(MainActivity::class.java, TestSupport.next(access).javaClass)

        // With both already held, nothing is asked and next opens MainActivity at once.
        access.findViewById<Button>(R.id.location_access_next_button).performClick()
        tapOk(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(MainActivity::class.java, TestSupport.next(access).javaClass)
    }

    @Test
    fun eachUnmetDeviceSettingShowsItsDialogInTurnAndOpensItsSettingsScreen() {
        TestSupport.logIn()
        // At the start, all four checks are unmet: location services, app location permission,
        // battery optimization and power save.
        shadowOf(location).setLocationEnabled(false)
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, false)
        shadowOf(power).setIsPowerSaveMode(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        fun tapYesOn(message: String) {
            TestSupport.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
            // Exactly one dialog is showing at a time, so the checks come one after another and
            // never stack.
            assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(message, shadowOf(dialog).message.toString())
            tapOk(dialog)
        }
        fun nextDialogOpens(message: String, action: String): Intent {
            tapYesOn(message)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(action, intent.action)
            return intent
        }
        // Pause and resume imitate returning from a settings screen, which makes the activity run
        // its checks again.
        fun backFromSettings() = controller.pause().resume()
        nextDialogOpens(app.getString(R.string.device_setting_device_location_dialog_description), Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        shadowOf(location).setLocationEnabled(true)
        backFromSettings()
        // Never asked before, so the system asks; once that is refused for good, the app's settings open.
        tapYesOn(app.getString(R.string.device_setting_app_location_dialog_description))
        assertEquals(1000, shadowOf(main).lastRequestedPermission.requestCode)
        // Robolectric records the system permission request as a started activity. Taking it here
        // keeps the next nextStartedActivity for the app-settings intent.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).nextStartedActivity.action)
        // The permission is still not granted, so the same dialog comes back, and now it opens the
        // app's details screen.
        backFromSettings()
        val appSettings = nextDialogOpens(app.getString(R.string.device_setting_app_location_dialog_description),
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The intent targets this app through a package: URI.
        assertEquals("package:run.flare.dash", appSettings.dataString)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        backFromSettings()
        val battery = nextDialogOpens(app.getString(R.string.device_setting_ignore_optimizations_description),
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        assertEquals("package:run.flare.dash", battery.dataString)
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        backFromSettings()
        nextDialogOpens(app.getString(R.string.device_setting_power_save_dialog_description), Settings.ACTION_BATTERY_SAVER_SETTINGS)
        shadowOf(power).setIsPowerSaveMode(false)
        backFromSettings()
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
        // Once every setting is met, no dialog remains and checkDeviceSetting reports true.
        assertTrue(main.checkDeviceSetting())
    }

    @Test
    fun eachBottomTabOpensItsScreen() {
        // Permissions are granted so logIn reaches MainActivity and the cast holds.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val main = TestSupport.logIn() as MainActivity
        fun tab(id: Int, screen: Class<*>) {
            main.findViewById<View>(id).performClick()
            // Fragment transactions finish asynchronously, so the test waits for the expected
            // class in the content frame.
            TestSupport.waitUntil { screen.isInstance(main.supportFragmentManager.findFragmentById(R.id.frame_main_content)) }
            assertTrue(main.supportFragmentManager.findFragmentById(R.id.frame_main_content)!!.isResumed)
        }
        tab(R.id.navigation_time_sheet, WeeklyAttendanceListFragment::class.java)
        tab(R.id.navigation_notification, NotificationFragment::class.java)
        tab(R.id.navigation_setting, SettingFragment::class.java)
        tab(R.id.navigation_home, HomeFragment::class.java)
    }

    private fun tapOk(dialog: AlertDialog) {
        // Work posted by the click runs only once the main looper is idled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
