/*
 * Shows a read-only diagnostic screen with the stored worker's identity, company and policy
 * fields, every stored approver region, two analytics preference values, sensor availability, the
 * app version and the OS API level. initView reads all values once from Hawk storage, the
 * analytics preferences and the device utilities, and writes them into two TextViews. Nothing is
 * refreshed after that, and the close button only finishes the activity.
 */
package run.flare.dash.app.ui.information

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import com.orhanobut.hawk.Hawk
import run.flare.dash.R
import run.flare.dash.app.Constant
import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.ApproverRegion
import run.flare.dash.app.data.model.Worker
import run.flare.dash.app.ui.BaseActivity
import run.flare.dash.app.util.AppUtil
import run.flare.dash.app.util.DeviceUtil
import run.flare.dash.flareAnalytics.FlareAnalyticsPreferencesHelper

class InformationActivity: BaseActivity() {

    companion object {
        /**
         * Builds the explicit intent callers use to open this screen, with no extras attached.
         */
        fun createIntent(packageContext: Context) = Intent(packageContext, InformationActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)
        initView()
    }

    private fun initView() {
        findViewById<ImageButton>(R.id.information_close_button).setOnClickListener {
            finish()
        }

        // The worker stored under the user key is used directly below, including its company and
        // workerPolicy, so this screen expects a logged-in worker to be stored.
        val user = Hawk.get<Worker>(Constant.HAWK_USER)
        var regionString = ""
        // The region list is stored untyped and cast here. Each region adds three lines, so two
        // regions add six lines and an empty list adds nothing.
        val listRegion = Hawk.get<Any>(Constant.HAWK_USER_REGION_LIST) as List<ApproverRegion>
        listRegion.forEach {
            val region =
                ("Region(latitude) : ${it.latitude}\nRegion(longitude) : ${it.longitude}\nRegion(radius) : ${it.radius}\n")
            regionString += region
        }
        // Initialised with the application instance before the read calls in the text below use
        // it.
        FlareAnalyticsPreferencesHelper.init(DomingerApplication.instance)
        // Each region block already ends in a newline, which is why the Analytics ID line has no
        // leading newline. With no regions, that line follows GpsTrackingType after the single
        // newline written before regionString.
        findViewById<TextView>(R.id.information_worker_text_view).text =
            "${getString(R.string.id)} : ${user.id}" +
                    "\n${getString(R.string.name)} : ${user.first_name} ${user.last_name}" +
                    "\n${getString(R.string.company)} : ${user.company_name}" +
                    "\ncompany id : ${user.company.id}" +
                    "\nassignment_type : ${user.assignment_type}" +
                    "\nCompany isManagementCompany : ${user.company.isManagementCompany}" +
                    "\nattendanceStructureType : ${user.attendanceStructureType}" +
                    "\nDistanceSourceType : ${user.workerPolicy.workerPolicyDistanceSourceType}" +
                    "\nGpsTrackingType : ${user.workerPolicy.workerPolicyGpsTrackingType}" +
                    "\n${regionString}" +
                    "Analytics ID : ${FlareAnalyticsPreferencesHelper.read(FlareAnalyticsPreferencesHelper.FA_DRIVER_ID, 0)}" +
                    "\nAnalytics SENSOR DURATION(MS) : ${FlareAnalyticsPreferencesHelper.read(FlareAnalyticsPreferencesHelper.FA_SENSOR_MS_DURATION, 0)}" +
                    "\n\nTYPE_LINEAR_ACCELERATION : ${DeviceUtil.hasLinearAccelerationSensor()}" +
                    "\nTYPE_ROTATION_VECTOR : ${DeviceUtil.hasRotationVectorSensor()}" +
                    "\nSensor Detail : ${DeviceUtil.getSensorDetail()}"


        // The trailing newline leaves an empty last line after the SDK level.
        findViewById<TextView>(R.id.information_app_text_view).text =
            "${getString(R.string.version)} : ${AppUtil.getAppVersion()}" +
                    "\nOS VERSION CODE : ${Build.VERSION.SDK_INT}\n"
    }
}
