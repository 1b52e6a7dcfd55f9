package run.flare.dash.app.ui.timeSheetDetail

import kotlin.jvm.internal.Ref

import run.flare.dash.app.data.model.Odometer
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.ui.common.dialog.OdometerDialog
import run.flare.dash.app.ui.common.dialog.OdometerDialogListener

class OdometerDialogRunnable(private val activity: TimeSheetDetailActivity,
                             private val odometer: Ref.ObjectRef<Odometer?>,
                             private val odometerStatusType: Ref.ObjectRef<OdometerStatusType>
       ) : Runnable {

    override fun run() {
        // Both refs are read when this runs, not at construction; no odometer opens the dialog
        // without a distance.
        val dialog = OdometerDialog.newInstance(odometer.element?.distance)
        dialog.show(activity.supportFragmentManager, "MeterDialog")

        dialog.listener = object : OdometerDialogListener {

            override fun sendMeter(distance: Int) {
                // The status type is read when the meter is sent, so later changes to the ref
                // apply.
                activity.timeSheetViewModel.updateOdometer(odometerStatusType.element,
                        distance)
                dialog.dismiss()
            }
        }
    }
}
