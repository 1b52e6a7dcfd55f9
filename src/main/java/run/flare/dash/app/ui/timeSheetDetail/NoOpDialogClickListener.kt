package run.flare.dash.app.ui.timeSheetDetail

import android.content.DialogInterface

/**
 * Shared handler for no buttons; the dialog closes itself on click.
 */
object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
