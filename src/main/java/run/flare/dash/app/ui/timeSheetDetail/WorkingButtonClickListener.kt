/*
 * Asks whether the user is working and, on the positive answer, has the view model delete the
 * leave type. Nothing happens while the working button is already selected.
 */
package run.flare.dash.app.ui.timeSheetDetail

import android.app.AlertDialog
import android.view.View
import android.widget.Button

import run.flare.dash.R

class WorkingButtonClickListener(private val activity: TimeSheetDetailActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        // The selected state is read from the activity's button by id, not from the clicked view
        // v.
        val button = activity.findViewById<Button>(R.id.time_sheet_working_button)
        if (button.isSelected) return

        AlertDialog.Builder(activity)
            .setMessage(R.string.are_you_working)
            .setPositiveButton(activity.getString(R.string.yes)) { dialog, which ->
                activity.timeSheetViewModel.deleteLeaveType()
            }
            .setNegativeButton(activity.getString(R.string.no), NoOpDialogClickListener).show()
    }
}
