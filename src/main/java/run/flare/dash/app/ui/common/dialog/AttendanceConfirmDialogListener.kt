/*
 * Callbacks that receive the shown record when OK or edit is tapped.
 */
package run.flare.dash.app.ui.common.dialog

import run.flare.dash.app.data.model.Record

interface AttendanceConfirmDialogListener {
    fun clickOkButton(record: Record)
    fun clickEditButton(record: Record)
}
