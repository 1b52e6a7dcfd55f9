/*
 * Lets the user choose between editing a stamp's time and editing its odometer reading, for either
 * check-in or check-out. The stamp type is stored in the arguments as its int by newInstance,
 * rebuilt with fromInt in onCreate, and then used in onCreateView to label and colour the time
 * button. Both taps go straight to the listener without passing any data.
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
import run.flare.dash.app.ui.common.StampDialogType

class TimeSheetEditSelectDialog : DialogFragment() {
    companion object {
        const val TAG = "TimeSheetEditSelectDialog"

        val KEY_TYPE = "KEY_TYPE"

        internal fun newInstance(
            stampDialogType: StampDialogType,
        ): TimeSheetEditSelectDialog {
            val dialog = TimeSheetEditSelectDialog()

            val args = Bundle()
            // Stored as its int because the arguments hold it as a plain Int that fromInt turns
            // back into the type.
            args.putInt(KEY_TYPE, stampDialogType.int)
            dialog.arguments = args

            return dialog
        }
    }

    var listener: TimeSheetEditSelectDialogListener? = null

    /**
     * Kept when there are no arguments, so the time button is then labelled and coloured as
     * check-in.
     */
    private var stampDialogType: StampDialogType = StampDialogType.CHECK_IN

    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            stampDialogType = StampDialogType.fromInt(it.getInt(KEY_TYPE))
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_time_sheet_edit_select, container, false)
        val context = view.context

        // Only CHECK_IN and CHECK_OUT change the label. Any other type keeps the layout's label
        // but still gets its own background below.
        when(stampDialogType) {
            StampDialogType.CHECK_IN -> {
                view.findViewById<Button>(R.id.dialog_time_sheet_edit_select_edit_time_button).apply {
                    text = context.getString(R.string.check_in)
                }
            }
            StampDialogType.CHECK_OUT -> {
                view.findViewById<Button>(R.id.dialog_time_sheet_edit_select_edit_time_button).apply {
                    text = context.getString(R.string.check_out)
                }
            }
            else -> {}
        }

        // Applied for every type, not only the two that are given labels.
        view.findViewById<Button>(R.id.dialog_time_sheet_edit_select_edit_time_button).apply {
            background = stampDialogType.buttonBackground(context)
        }

        view.findViewById<Button>(R.id.dialog_time_sheet_edit_select_edit_time_button).apply {
            setOnClickListener {
                listener?.tapEditTime()
            }
        }

        // The odometer button keeps its layout label and background whatever the type.
        view.findViewById<Button>(R.id.dialog_time_sheet_edit_select_edit_odometer_button).apply {
            setOnClickListener {
                listener?.tapEditOdometer()
            }
        }

        return view
    }
}
