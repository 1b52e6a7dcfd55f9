/*
 * Declares one no-argument callback, onClickOK, for implementers to handle.
 */
package run.flare.dash.app.ui.common.dialog

interface UpdateRequestDialogListener {
    fun onClickOK()
}
