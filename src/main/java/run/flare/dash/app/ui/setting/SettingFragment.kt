/*
 * Settings screen that shows the worker's name, opens the information and language screens, and
 * offers a debug button that reports the current location against a region. A SettingViewModel
 * created directly by the fragment supplies the worker and a logout flag, and observers are
 * registered before fetchWorker is called. The debug button reads LocationService's static state
 * and RegionUtil without going through the view model.
 */
package run.flare.dash.app.ui.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import run.flare.dash.R
import run.flare.dash.app.ext.observe
import run.flare.dash.app.service.LocationService
import run.flare.dash.app.ui.changeLanguage.ChangeLanguageActivity
import run.flare.dash.app.ui.information.InformationActivity
import run.flare.dash.app.util.RegionUtil

class SettingFragment : Fragment() {
    private val settingViewModel = SettingViewModel()

    companion object {
        fun newInstance() =
            SettingFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        observeData()
        settingViewModel.fetchWorker()
    }

    private fun observeData() {
        // These observers use the fragment itself as lifecycle owner. A null worker leaves the
        // name text unchanged.
        settingViewModel.worker.observe(this) { worker ->
            worker?.let {
                requireView().findViewById<TextView>(R.id.setting_worker_name_text_view).text = it.fullName()
            }
        }
        // Only an explicit true shows the Snackbar; false or null is ignored.
        settingViewModel.logout.observe(this) { isLogout ->
            if (isLogout == true) {
                Snackbar.make(
                    requireView().findViewById<ConstraintLayout>(R.id.notification_root_view),
                    "logout!! Please Uninstall",
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun initView() {
        requireView().findViewById<View>(R.id.setting_information_view).setOnClickListener {
            startActivity(InformationActivity.createIntent(requireContext()))
        }
        requireView().findViewById<View>(R.id.setting_language_view).setOnClickListener {
            showChangeLanguageDialog()
        }
        // Reads LocationService's coordinates directly and treats a missing value as 0.0.
        // Coordinates are reported only while the service is running, so with isRunning false the
        // user sees just "No Location" even if a last position is stored.
        requireView().findViewById<Button>(R.id.setting_debug_distance_between_button).setOnClickListener {
            val latitude = LocationService.latitude ?: 0.0
            val longitude = LocationService.longitude ?: 0.0
            if (LocationService.isRunning) {
                Toast.makeText(
                        requireContext(),
                        "latitude : " + latitude + "\n"
                                + "longitude : " + longitude + "\n"
                                + "distance(m) : " + RegionUtil.distance(latitude, longitude) + "\n"
                                + "Inside Region : " + RegionUtil.isInsideRegion(latitude, longitude),
                        Toast.LENGTH_LONG
                ).show()
            } else {
                Toast.makeText(requireContext(), "No Location", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Despite its name, this launches ChangeLanguageActivity rather than showing a dialog.
     */
    private fun showChangeLanguageDialog() {
        startActivity(ChangeLanguageActivity.createIntent(requireContext()))
    }
}
