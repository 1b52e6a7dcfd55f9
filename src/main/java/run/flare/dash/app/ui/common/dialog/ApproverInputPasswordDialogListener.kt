/*
 * Receives the dialog's two results: an approval request or a typed passcode.
 */
package run.flare.dash.app.ui.common.dialog

interface ApproverInputPasswordDialogListener {
    fun sendRequestToApproval()
    fun setPasscode(passCode: String)
}
