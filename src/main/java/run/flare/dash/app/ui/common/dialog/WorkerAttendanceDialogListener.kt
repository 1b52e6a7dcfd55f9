package run.flare.dash.app.ui.common.dialog

/**
 * Declares onClickConfirm, which WorkerAttendanceDialog calls when its start button is tapped.
 */
interface WorkerAttendanceDialogListener {
    fun onClickConfirm()
}
