package run.flare.dash.app.ui.timeSheetDetail

import android.content.DialogInterface

/**
 * Shared handler for buttons that only close the dialog; the dialog closes itself on click.
 */
object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
