package run.flare.dash.app.ui.common.dialog

/**
 * Declares the single no-argument callback onClickOK for implementers to handle.
 */
interface WarningBackgroundLocationDialogListener {
    fun onClickOK()
}
