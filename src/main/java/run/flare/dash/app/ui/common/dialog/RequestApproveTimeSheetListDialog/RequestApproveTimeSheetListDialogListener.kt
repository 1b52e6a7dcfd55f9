/*
 * Declares four callbacks for editing or cancelling an approval's check-in or check-out time, each
 * receiving that Approval.
 */
package run.flare.dash.app.ui.common.dialog.RequestApproveTimeSheetListDialog

import run.flare.dash.app.data.model.Approval

interface RequestApproveTimeSheetListDialogListener {
    fun onClickCheckInTimeEdit(approval: Approval)
    fun onClickCheckInTimeCancel(approval: Approval)
    fun onClickCheckOutTimeEdit(approval: Approval)
    fun onClickCheckOutTimeCancel(approval: Approval)
}
