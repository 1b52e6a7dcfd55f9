/*
 * Callback that a caller sets on LeaveDialog to receive the type chosen on OK.
 */
package run.flare.dash.app.ui.common.dialog.LeaveDialog

import run.flare.dash.app.data.model.LeaveType

interface LeaveDialogListener {
    fun clickOKButton(leaveType: LeaveType)
}
