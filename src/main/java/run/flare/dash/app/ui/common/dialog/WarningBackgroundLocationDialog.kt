/*
 * Shows a dialog inflated from the background-location warning layout whose OK button notifies the
 * optional listener and then closes it. The listener is a plain field and is not stored in the
 * arguments, so it has to be set on the instance that is shown. show checks checkShowingDialog
 * first and returns without showing when that check reports true for the manager and tag.
 */
package run.flare.dash.app.ui.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import run.flare.dash.R
import run.flare.dash.app.ext.checkShowingDialog

class WarningBackgroundLocationDialog : DialogFragment() {

    var listener: WarningBackgroundLocationDialogListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.dialog_warning_background_location, container, false)

        view.findViewById<Button>(R.id.dialog_warning_background_location_ok_button).setOnClickListener {
            // The listener is called before dismiss; with no listener set, the tap only closes the
            // dialog.
            listener?.onClickOK()
            dismiss()
        }

        return view
    }

    override fun show(fragmentManager: FragmentManager, tag: String?) {
        if (checkShowingDialog(fragmentManager, tag)) {
            return
        }
        super.show(fragmentManager, tag)
    }

    companion object {
        const val TAG = "WarningBackgroundLocationDialog"

        internal fun newInstance(): WarningBackgroundLocationDialog {
            return WarningBackgroundLocationDialog()
        }
    }
}
