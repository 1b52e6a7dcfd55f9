/*
 * Callback pair in which setDate passes a Date and tapCancel reports a cancel tap.
 */
package run.flare.dash.app.ui.common.dialog

import java.util.Date

interface WorkerInputTimeDialogListener {
    fun setDate(date: Date)
    fun tapCancel()
}
