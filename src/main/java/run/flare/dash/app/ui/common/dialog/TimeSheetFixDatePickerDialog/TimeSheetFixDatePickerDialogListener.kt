/*
 * Receives the Record whose edit button was tapped in the dialog's list.
 */
package run.flare.dash.app.ui.common.dialog.TimeSheetFixDatePickerDialog

import run.flare.dash.app.data.model.Record

interface TimeSheetFixDatePickerDialogListener {
    fun onEdit(record: Record)
}
