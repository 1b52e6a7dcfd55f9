/*
 * Shows an attendance stamp confirmation with a date, a time, and a title and button styled by a
 * StampDialogType. newInstance packs the type as its int and the date as a Serializable into the
 * arguments. onCreate reads them back into fields, and onCreateView then fills the texts, title
 * colour and button background from them. Tapping the start button only calls the listener's
 * onClickConfirm. show skips showing when checkShowingDialog reports true.
 */
package run.flare.dash.app.ui.common.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Date
import run.flare.dash.R
import run.flare.dash.app.ext.checkShowingDialog
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toTimeString
import run.flare.dash.app.ui.common.StampDialogType

class WorkerAttendanceDialog : DialogFragment() {

    var listener: WorkerAttendanceDialogListener? = null

    /**
     * These defaults stay in use only when the fragment has no arguments: CHECK_IN and the time
     * the instance was created.
     */
    private var workerAttendanceDialogType: StampDialogType = StampDialogType.CHECK_IN
    private var workerAttendanceDate: Date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The type travels as its int value and is turned back into a StampDialogType through
            // fromInt.
            workerAttendanceDialogType = StampDialogType.fromInt(it.getInt(PARAM_DIALOG_TYPE))
            // Arguments built by newInstance always hold a Date under this key, which the cast
            // relies on.
            workerAttendanceDate = it.getSerializable(PARAM_CONFIRM_DATE) as Date
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.dialog_worker_attendance, container, false)

        val dialogDateTextView = view.findViewById<TextView>(R.id.dialog_date_text_view)
        dialogDateTextView.text = workerAttendanceDate.toStringDayMonthYear()

        val timeTextView = view.findViewById<TextView>(R.id.dialog_time_text_view)
        timeTextView.text = workerAttendanceDate.toTimeString()

        val titleTextView = view.findViewById<TextView>(R.id.dialog_title_text_view)
        titleTextView.text = workerAttendanceDialogType.titleLabel(view.context)
        titleTextView.setTextColor(workerAttendanceDialogType.titleColor(view.context))

        val startButton = view.findViewById<Button>(R.id.dialog_start_button)
        // The button uses the same label as the title.
        startButton.text = workerAttendanceDialogType.titleLabel(view.context)
        startButton.background = workerAttendanceDialogType.buttonBackground(view.context)

        // Nothing here dismisses the dialog, so it stays open after confirming unless the listener
        // closes it.
        view.findViewById<Button>(R.id.dialog_start_button).setOnClickListener {
            listener?.onClickConfirm()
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
        const val TAG = "WorkerAttendanceDialog"
        const val PARAM_DIALOG_TYPE = "PARAM_DIALOG_TYPE"
        const val PARAM_CONFIRM_DATE = "PARAM_CONFIRM_DATE"

        internal fun newInstance(
            workerAttendanceDialogType: StampDialogType,
            date: Date,
        ): WorkerAttendanceDialog {
            return WorkerAttendanceDialog().apply {
                arguments = Bundle().apply {
                    // The type is stored as a plain int so that the bundle holds only a primitive
                    // value and a Serializable.
                    putInt(PARAM_DIALOG_TYPE, workerAttendanceDialogType.int)
                    putSerializable(PARAM_CONFIRM_DATE, date)
                }
            }
        }
    }
}
