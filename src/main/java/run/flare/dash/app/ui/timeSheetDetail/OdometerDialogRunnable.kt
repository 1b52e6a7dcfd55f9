/*
 * Shows the odometer entry dialog, prefilled with an existing reading when there is one. The
 * entered distance goes to the activity's view model along with the status type fixed when this
 * runnable was built. Each instance therefore records one kind of reading, and the dialog closes
 * only after the update call.
 */
package run.flare.dash.app.ui.timeSheetDetail

import run.flare.dash.app.data.model.Odometer
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.ui.common.dialog.OdometerDialog
import run.flare.dash.app.ui.common.dialog.OdometerDialogListener

class OdometerDialogRunnable(private val activity: TimeSheetDetailActivity,
                             private val odometer: Odometer?,
                             private val odometerStatusType: OdometerStatusType
       ) : Runnable {

    override fun run() {
        // No odometer opens the dialog without a distance.
        val dialog = OdometerDialog.newInstance(odometer?.distance)
        dialog.show(activity.supportFragmentManager, OdometerDialog.TAG)

        dialog.listener = object : OdometerDialogListener {

            override fun sendMeter(distance: Int) {
                activity.timeSheetViewModel.updateOdometer(odometerStatusType,
                        distance)
                dialog.dismiss()
            }
        }
    }
}
