/*
 * Asks for location access in two stages: a warning dialog about background location, then a
 * system permission request. The next button shows the dialog, and its OK button calls
 * showLocationPermissionDialog. That method either opens MainActivity at once, or records in Hawk
 * that a request was made and asks for permissions under one request code.
 * onRequestPermissionsResult handles that code by opening MainActivity, whatever the user chose.
 * Back presses are ignored, so the only way forward from this screen is this flow.
 */
package run.flare.dash.app.ui.locationAccess

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Button
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.orhanobut.hawk.Hawk
import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.ui.BaseActivity
import run.flare.dash.app.ui.MainActivity
import run.flare.dash.app.util.LocationUtil

class LocationAccessActivity : BaseActivity() {

    /**
     * Links the requestPermissions calls below to the code check in onRequestPermissionsResult.
     */
    private val REQUEST_CODE_PERMISSION_LOCATION: Int = 1001

    companion object {
        fun createIntent(packageContext: Context) = Intent(packageContext, LocationAccessActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_access)
        findViewById<Button>(R.id.location_access_next_button).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(R.string.background_location_title)
                .setMessage(R.string.background_location_warning)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    showLocationPermissionDialog()
                    // showLocationPermissionDialog returns without waiting for the user, so the
                    // warning dialog closes right after the request or navigation has started.
                    dialog.dismiss()
                }
                .show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        // Results for any other request code are ignored. For this code, MainActivity opens
        // whether or not anything was granted.
        if (requestCode == REQUEST_CODE_PERMISSION_LOCATION) {
            val isForegroundLocationPermissionGranted =
                ContextCompat.checkSelfPermission(
                    DomingerApplication.instance,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            val isBackgroundLocationPermissionGranted =
                LocationUtil.isBackgroundLocationPermission(DomingerApplication.instance) == true


            startActivity(MainActivity.createIntent(this))
        }
    }

    private fun showLocationPermissionDialog() {
        // Background location is requested on its own only once fine location is held. Otherwise
        // fine, coarse and background location are all requested in one call.
        val isForegroundLocationPermissionGranted =
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        if (isForegroundLocationPermissionGranted) {
            val isBackgroundLocationPermissionGranted =
                ActivityCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            // If both are already granted, nothing is requested and MainActivity opens at once.
            if (!isBackgroundLocationPermissionGranted) {
                // Only background location is listed here because fine location is already
                // granted.
                val permissions = mutableListOf(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
                )
                // Kept for MainActivity, which opens the settings only after a refused request.
                Hawk.put(Constant.HAWK_LOCATION_PERMISSION_REQUESTED, true)
                ActivityCompat.requestPermissions(
                    this,
                    permissions.toTypedArray(),
                    REQUEST_CODE_PERMISSION_LOCATION
                )
            } else {
                startActivity(MainActivity.createIntent(this))
            }
        } else {
            // All three go in a single request, so onRequestPermissionsResult receives one
            // combined answer for them.
            val permissions = mutableListOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            Hawk.put(Constant.HAWK_LOCATION_PERMISSION_REQUESTED, true)
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                REQUEST_CODE_PERMISSION_LOCATION
            )
        }
    }

    /**
     * Overridden empty so the back button cannot leave this screen, leaving the permission flow as
     * the only exit.
     */
    override fun onBackPressed() {
        // do nothing
    }
}
