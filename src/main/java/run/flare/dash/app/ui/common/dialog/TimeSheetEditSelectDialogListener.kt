/*
 * Callbacks for choosing to edit a stamp's time or its odometer.
 */
package run.flare.dash.app.ui.common.dialog

interface TimeSheetEditSelectDialogListener {
    fun tapEditTime()
    fun tapEditOdometer()
}
