/*
 * Shows the force-update layout and forwards its OK tap to the listener. It takes no arguments,
 * and the same duplicate check as the other dialogs guards show.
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

class UpdateRequestDialog: DialogFragment() {
    companion object {
        const val TAG = "UpdateRequestDialog"

        internal fun newInstance(): UpdateRequestDialog {
            return UpdateRequestDialog()
        }
    }

    var listener: UpdateRequestDialogListener? = null

    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_force_update, container, false)

        // With no listener the tap does nothing. The dialog is not dismissed here.
        view.findViewById<Button>(R.id.dialog_force_update_ok_button).setOnClickListener {
            listener?.onClickOK()
        }

        return view
    }
}
