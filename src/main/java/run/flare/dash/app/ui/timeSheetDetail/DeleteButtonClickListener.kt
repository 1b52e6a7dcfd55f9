/*
 * Asks the user to confirm deleting the time sheet. Only the positive answer calls deleteTimeSheet
 * on the activity's view model; the negative button just lets the dialog close.
 */
package run.flare.dash.app.ui.timeSheetDetail

import android.app.AlertDialog
import android.view.View

import run.flare.dash.R

class DeleteButtonClickListener(private val activity: TimeSheetDetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.delete_dialog_title)
            .setPositiveButton(activity.getString(R.string.yes)) { dialog, which ->
                activity.timeSheetViewModel.deleteTimeSheet()
            }
            .setNegativeButton(activity.getString(R.string.no), NoOpDialogClickListener)
            .show()
    }
}
