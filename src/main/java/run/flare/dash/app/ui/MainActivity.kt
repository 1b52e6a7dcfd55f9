/*
 * Hosts the main screen: a bottom navigation bar swaps four lazily created, cached fragments into
 * one container, and each resume either sends a logged-out user to login or checks the device's
 * location, permission and battery settings. checkDeviceSetting finds the first unmet requirement
 * and shows one dialog that leads to the matching system screen or permission request. Those
 * screens return to this activity, so the next resume checks again and prompts for the next item.
 * Permission results arrive in onRequestPermissionsResult keyed by two private request codes, and
 * a Hawk flag records whether location was ever requested.
 */
package run.flare.dash.app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.orhanobut.hawk.Hawk

import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.ext.observe
import run.flare.dash.app.ui.home.HomeFragment
import run.flare.dash.app.ui.login.LoginActivity
import run.flare.dash.app.ui.notification.NotificationFragment
import run.flare.dash.app.ui.setting.SettingFragment
import run.flare.dash.app.ui.weeklyAttendanceList.WeeklyAttendanceListFragment
import run.flare.dash.app.util.LocationUtil
import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

import timber.log.Timber

class MainActivity: BaseActivity() {
    companion object {
        /**
         * NEW_TASK together with CLEAR_TASK finishes any activities already in the task, so this
         * activity becomes its root and back cannot reach earlier screens.
         */
        fun createIntent(packageContext: Context) =
            Intent(packageContext, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
    }

    /**
     * Each tab's fragment is built on its first selection and then reused, so switching tabs
     * re-attaches the same instance through replace.
     */
    private var homeFragment: HomeFragment? = null
    private var notificationFragment: NotificationFragment? = null
    private var settingFragment: SettingFragment? = null
    private var weeklyAttendanceListFragment: WeeklyAttendanceListFragment? = null

    /**
     * These codes route results in onRequestPermissionsResult: 1000 for the location requests in
     * showLocationPermissionDialog, 1001 for activity recognition.
     */
    private val REQUEST_CODE_PERMISSION_LOCATION = 1000
    private val REQUEST_CODE_ACTIVITY_RECOGNITION = 1001

    private val mainViewModel: MainViewModel = MainViewModel()
    private val mOnNavigationItemSelectedListener = BottomNavigationView.OnNavigationItemSelectedListener { item ->
        when (item.itemId) {
            R.id.navigation_home -> {
                if (homeFragment == null) {
                    homeFragment = HomeFragment.newInstance()
                }
                supportFragmentManager.beginTransaction().replace(R.id.frame_main_content, homeFragment!!).commit()

                // Selecting home again re-runs the settings check, so a logged-in user is prompted
                // again for anything still unmet.
                if (mainViewModel.isLogin()) {
                    checkDeviceSetting()
                }

                true
            }
            R.id.navigation_notification -> {
                if (notificationFragment == null) {
                    notificationFragment = NotificationFragment.newInstance()
                }
                supportFragmentManager.beginTransaction().replace(R.id.frame_main_content, notificationFragment!!).commit()

                true
            }
            R.id.navigation_setting -> {
                if (settingFragment == null) {
                    settingFragment =
                        SettingFragment.newInstance()
                }
                supportFragmentManager.beginTransaction().replace(R.id.frame_main_content, settingFragment!!).commit()
                true
            }
            R.id.navigation_time_sheet -> {
                if (weeklyAttendanceListFragment == null) {
                    weeklyAttendanceListFragment =
                        WeeklyAttendanceListFragment.newInstance()
                }
                supportFragmentManager.beginTransaction().replace(R.id.frame_main_content, weeklyAttendanceListFragment!!).commit()
                true
            }
            else -> false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        val navView: BottomNavigationView = findViewById(R.id.navigation)
        navView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)

        observeData()

        // On a fresh instance homeFragment is null here, so home is shown as the starting content;
        // this does not change the navigation bar's selected item.
        if (homeFragment == null) {
            homeFragment = HomeFragment.newInstance()
        }

        supportFragmentManager.beginTransaction().replace(R.id.frame_main_content, homeFragment!!).commit()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every return to the foreground, including coming back from the settings screens
        // and permission dialogs opened by checkDeviceSetting, which is how the prompts step
        // through one requirement at a time.
        if (mainViewModel.isLogin()) {
            checkDeviceSetting()
        } else {
            // A logged-out user gets the login screen on every resume, and no settings checks run
            // until isLogin returns true.
            startActivity(LoginActivity.createIntent(this, false))
        }
    }

    /**
     * Because super is not called, the activity is never finished by the back key.
     */
    override fun onBackPressed() {
        // back navigation is disabled
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            // grantResults[0] is not always the fine-location result: when both permissions are
            // requested, the array starts with background location, so fine location is checked
            // separately here. A grant is only logged; the follow-up happens on the next resume.
            if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                Timber.d("ACCESS_FINE_LOCATION PERMISSION_GRANTED")
            }
        }

        if (requestCode == REQUEST_CODE_ACTIVITY_RECOGNITION) {
            FlareAnalyticsManager.startDetectedActivity(DomingerApplication.instance)
        }
    }

    fun startActivityRecognition() {
        // ACTIVITY_RECOGNITION became a runtime permission in Android Q, so earlier versions start
        // detection directly. On Q and later, when the permission is missing, detection starts
        // from onRequestPermissionsResult under code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACTIVITY_RECOGNITION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACTIVITY_RECOGNITION),
                    REQUEST_CODE_ACTIVITY_RECOGNITION
                )
            } else {
                FlareAnalyticsManager.startDetectedActivity(DomingerApplication.instance)
            }
        } else {
            FlareAnalyticsManager.startDetectedActivity(DomingerApplication.instance)
        }
    }

    private fun observeData() {
        // Each non-empty string the view model emits is shown as a long snackbar on the root
        // layout; null and empty values are dropped.
        observe(mainViewModel.notification, this@MainActivity) {
            if (it != null && it.isNotEmpty()) {
                val notificationSnackBar = Snackbar.make(findViewById<ConstraintLayout>(R.id.main_activity_root_layout), it, Snackbar.LENGTH_LONG)
                notificationSnackBar.show()
            }
        }
    }

    /**
     * Gathers all five conditions up front, then shows at most one dialog, for the first condition
     * that fails, in this order: device location, app location permissions, battery optimization
     * exemption, power saver. The result is true only when all of them pass. For example, with
     * location on and fine location granted but background location refused, the app-location
     * dialog shows and the result is false.
     */
    fun checkDeviceSetting(): Boolean {
        val isDeviceLocationEnabled = LocationUtil.isDeviceLocationEnabled(DomingerApplication.instance)
        val powerManager = DomingerApplication.instance.getSystemService(PowerManager::class.java)
        val batterySet = powerManager.isIgnoringBatteryOptimizations(packageName)
        val isAppLocationFineGranted = ContextCompat.checkSelfPermission(
            DomingerApplication.instance,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // A null answer from isBackgroundLocationPermission counts as granted.
        val isAppLocationBackgroundGranted = LocationUtil.isBackgroundLocationPermission(DomingerApplication.instance) ?: true

        // first check if device GPS is enabled
        if (!isDeviceLocationEnabled) {
            AlertDialog.Builder(this)
                .setTitle(R.string.device_setting_device_location_dialog_title)
                .setMessage(R.string.device_setting_device_location_dialog_description)
                .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                    val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    startActivity(intent)
                    dialog.dismiss()
                }.show()
        } else if (!isAppLocationFineGranted || !isAppLocationBackgroundGranted) {
            AlertDialog.Builder(this)
                .setTitle(R.string.device_setting_app_location_dialog_title)
                .setMessage(R.string.device_setting_app_location_dialog_description)
                .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                    showLocationPermissionDialog()
                    dialog.dismiss()
                }.show()
        } else if (!batterySet) {
            AlertDialog.Builder(this)
                .setMessage(R.string.device_setting_ignore_optimizations_description)
                .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                    showIgnoringBatteryOptimizationsDialog()
                    dialog.dismiss()
                }.show()
        } else if (powerManager.isPowerSaveMode) {
            AlertDialog.Builder(this)
                .setMessage(R.string.device_setting_power_save_dialog_description)
                .setPositiveButton(getString(R.string.yes)) { dialog, _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_BATTERY_SAVER_SETTINGS
                    startActivity(intent)
                    dialog.dismiss()
                }.show()
        }

        return isDeviceLocationEnabled && isAppLocationFineGranted && isAppLocationBackgroundGranted && batterySet && !powerManager.isPowerSaveMode
    }

    private fun showIgnoringBatteryOptimizationsDialog() {
        val powerManager = getSystemService(PowerManager::class.java)
        // Checked again because the exemption may have been granted between the dialog appearing
        // and the tap; the system request screen opens only when the exemption is still missing.
        val hasIgnored = powerManager!!.isIgnoringBatteryOptimizations(packageName)
        if (!hasIgnored) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            // This action needs a package: URI that names this app.
            intent.data = Uri.parse("package:$packageName")
            startActivity(intent)
        }
    }

    /**
     * Chooses between asking the system for permission and sending the user to the app's settings.
     * With fine location already granted it asks only for background location, otherwise for both.
     * A request is made when the system says a rationale should be shown, or when the Hawk flag
     * shows no request has been made yet; the flag is set before each request and is shared by
     * both branches. Example: on the first tap the flag is false, so both permissions are
     * requested and the flag is set; after a permanent denial the rationale is false and the flag
     * true, so app settings open.
     */
    private fun showLocationPermissionDialog() {
        val isAppLocationFineGranted = ActivityCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        if (isAppLocationFineGranted) {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // This is true after an earlier denial without "don't ask again". False means
                // either never asked or permanently denied; the stored flag tells the two apart,
                // and only a refusal after a request leads to the settings branch.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) || !Hawk.get(Constant.HAWK_LOCATION_PERMISSION_REQUESTED, false)
                ) {
                    Hawk.put(Constant.HAWK_LOCATION_PERMISSION_REQUESTED, true)
                    ActivityCompat.requestPermissions(
                        this,
                        arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION),
                        REQUEST_CODE_PERMISSION_LOCATION
                    )
                } else {
                    // Fine location is known to be granted in this branch, so the outcome depends
                    // on background location, and a null result counts as granted and opens
                    // nothing.
                    val isAppLocationFineGranted = ContextCompat.checkSelfPermission(
                        DomingerApplication.instance,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    val isAppLocationBackgroundGranted = LocationUtil.isBackgroundLocationPermission(
                        DomingerApplication.instance
                    ) ?: true
                    if (!isAppLocationFineGranted || !isAppLocationBackgroundGranted) {
                        // the permission can no longer be requested, open the app settings
                        val intent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                                "package:$packageName"
                            )
                        )
                        startActivity(intent)
                    }
                }
            }
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) || !Hawk.get(Constant.HAWK_LOCATION_PERMISSION_REQUESTED, false)
            ) {
                Hawk.put(Constant.HAWK_LOCATION_PERMISSION_REQUESTED, true)
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ),
                    REQUEST_CODE_PERMISSION_LOCATION
                )
            } else {
                val isAppLocationFineGranted = ContextCompat.checkSelfPermission(
                    DomingerApplication.instance,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                val isAppLocationBackgroundGranted = LocationUtil.isBackgroundLocationPermission(
                    DomingerApplication.instance
                ) ?: true
                // Settings open only if a permission is still missing when checked again, so
                // nothing happens if the user has granted it elsewhere in the meantime.
                if (!isAppLocationFineGranted || !isAppLocationBackgroundGranted) {
                    // the permission can no longer be requested, open the app settings
                    val intent = Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(
                            "package:$packageName"
                        )
                    )
                    startActivity(intent)
                }
            }
        }
    }
}
