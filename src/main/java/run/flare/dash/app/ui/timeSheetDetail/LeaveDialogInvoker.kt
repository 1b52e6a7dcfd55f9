/*
 * Opens the leave dialog with the current leave (which may be null) and the leave types to offer.
 * It then forwards the id of the chosen type to the activity's view model.
 */
package run.flare.dash.app.ui.timeSheetDetail

import run.flare.dash.app.data.model.Leave
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.ui.common.dialog.LeaveDialog.LeaveDialog
import run.flare.dash.app.ui.common.dialog.LeaveDialog.LeaveDialogListener

class LeaveDialogInvoker(private val activity: TimeSheetDetailActivity) : (Pair<Leave?,
        List<LeaveType>>) -> Unit {

    override fun invoke(pair: Pair<Leave?, List<LeaveType>>) {
        val dialog = LeaveDialog.newInstance(pair.first, pair.second)
        dialog.show(activity.supportFragmentManager, LeaveDialog.TAG)

        dialog.listener = object : LeaveDialogListener {

            override fun clickOKButton(leaveType: LeaveType) {
                // A type without an id posts nothing and leaves the dialog open.
                leaveType.id?.let {
                    activity.timeSheetViewModel.postLeaveType(it)
                    dialog.dismiss()
                }
            }
        }
    }

}
