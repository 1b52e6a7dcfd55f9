/*
 * Asks for an odometer reading, which can be prefilled, and passes the value to the listener only
 * when the text parses as a nonzero Int. Otherwise it shows an alert. The starting distance goes
 * into the arguments through newInstance, onCreate reads it back with 0 meaning "none", and
 * onCreateView puts it into the edit text.
 */
package run.flare.dash.app.ui.common.dialog

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import run.flare.dash.R
import run.flare.dash.app.ext.checkShowingDialog

class OdometerDialog: DialogFragment() {
    companion object {
        const val TAG = "MeterDialog"

        val KEY_METER_NUMBER = "KEY_METER_NUMBER"

        /**
         * A null distance leaves the key out. A distance of 0 ends up the same way, because
         * onCreate treats 0 as absent.
         */
        internal fun newInstance(distance: Int?): OdometerDialog {
            val dialog = OdometerDialog()
            val args = Bundle()
            distance?.let {
                args.putInt(KEY_METER_NUMBER, it)
            }

            dialog.arguments = args
            return dialog
        }
    }

    var listener: OdometerDialogListener? = null
    private var number: Int? = null

    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // For example, newInstance(null) and newInstance(0) both leave number null and the
            // field empty.
            val res = it.getInt(KEY_METER_NUMBER, 0)
            if (res != 0) {
                number = res
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_meter, container, false)

        number?.let {
            view.findViewById<EditText>(R.id.dialog_meter_edit_text).setText(it.toString())
        }

        view.findViewById<Button>(R.id.dialog_meter_send_button).setOnClickListener {
            val editText = view.findViewById<EditText>(R.id.dialog_meter_edit_text)
            // toIntOrNull gives null for empty text, non-digits, or a value beyond Int range such
            // as "3000000000".
            val distance = editText.text.toString().toIntOrNull()
            // Zero is refused just like unparsable text. A negative number such as "-5" is not
            // refused and is sent.
            if (distance != null && distance != 0) {
                listener?.let {
                    it.sendMeter(distance)
                }
            } else {
                // The alert only informs the user. The input dialog stays open with its text
                // unchanged.
                AlertDialog.Builder(requireContext())
                    .setMessage(getString(R.string.please_input_odometer))
                    .setPositiveButton(getString(R.string.ok)) { _, _ -> }
                    .show()
            }
        }

        return view
    }
}
