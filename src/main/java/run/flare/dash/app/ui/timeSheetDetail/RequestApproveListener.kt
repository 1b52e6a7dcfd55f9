/*
 * Handles the four actions of the approval request list for one record. The two edit actions open
 * the activity's time input dialog for check-in or check-out, seeded with the request's current
 * time. The two cancel actions ask for confirmation before cancelling the start or finish approval
 * through the view model. Every handler closes the list dialog.
 */
package run.flare.dash.app.ui.timeSheetDetail

import android.app.AlertDialog

import run.flare.dash.R
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.ui.common.StampDialogType
import run.flare.dash.app.ui.common.dialog.RequestApproveTimeSheetListDialog.RequestApproveTimeSheetListDialog
import run.flare.dash.app.ui.common.dialog.RequestApproveTimeSheetListDialog.RequestApproveTimeSheetListDialogListener

internal class RequestApproveListener(
        private val activity: TimeSheetDetailActivity,
        private val requestApproveTimeSheetListDialog: RequestApproveTimeSheetListDialog,
        private val record: Record) : RequestApproveTimeSheetListDialogListener {

    override fun onClickCheckInTimeEdit(approval: Approval) {
        activity.showWorkerInputTimeRequestApproveDialog(StampDialogType.CHECK_IN, approval
                .started_at, approval)
        // Edit handlers open the next dialog before dismissing the list, while cancel handlers
        // dismiss the list first.
        requestApproveTimeSheetListDialog.dismiss()
    }

    override fun onClickCheckOutTimeEdit(approval: Approval) {
        activity.showWorkerInputTimeRequestApproveDialog(StampDialogType.CHECK_OUT, approval
                .finished_at, approval)
        requestApproveTimeSheetListDialog.dismiss()
    }

    override fun onClickCheckInTimeCancel(approval: Approval) {
        requestApproveTimeSheetListDialog.dismiss()
        // Without a record id the list closes and no confirmation appears. Cancellation is keyed
        // by the record's id, not by fields of the approval.
        record.id?.let {
            val cancelDialog = AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.request_approval_dialog_delete_question))
            // Only a positive button is set, so backing out of the confirmation cancels nothing.
            cancelDialog.setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                activity.timeSheetViewModel.cancelStartApproval(it)
            }
            cancelDialog.show()
        }
    }

    override fun onClickCheckOutTimeCancel(approval: Approval) {
        requestApproveTimeSheetListDialog.dismiss()
        record.id?.let {
            val cancelDialog = AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.request_approval_dialog_delete_question))
            cancelDialog.setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                activity.timeSheetViewModel.cancelFinishApproval(it)
            }
            cancelDialog.show()
        }
    }
}
