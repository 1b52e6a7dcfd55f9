/*
 * Shows one attendance record's check-in and check-out dates and times, plus its start and finish
 * odometer readings, and hands the record back to a listener when OK or edit is tapped. The record
 * travels through the fragment arguments: newInstance stores it as a Parcelable, onCreate reads it
 * back into the record field, and onCreateView fills every text view from that field. The listener
 * is a plain property and is not kept in the arguments, so whoever shows the dialog has to assign
 * it.
 */
package run.flare.dash.app.ui.common.dialog

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import run.flare.dash.R
import run.flare.dash.app.data.model.OdometerStatusType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.ext.checkShowingDialog
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toTimeString

class AttendanceConfirmDialog : DialogFragment() {
    companion object {
        const val TAG = "AttendanceConfirmDialog"

        /**
         * Key under which newInstance stores the record and onCreate reads it back.
         */
        val KEY_ATTENDANCE_CONFIRM_RECORD = "KEY_ATTENDANCE_CONFIRM_RECORD"

        internal fun newInstance(record: Record): AttendanceConfirmDialog {
            val dialog = AttendanceConfirmDialog()

            val args = Bundle()
            args.putParcelable(KEY_ATTENDANCE_CONFIRM_RECORD, record)
            dialog.arguments = args

            return dialog
        }
    }

    /**
     * When null, both buttons do nothing.
     */
    var listener: AttendanceConfirmDialogListener? = null
    /**
     * Null when there are no arguments or when the stored Parcelable is not a Record. In that case
     * the time views keep their layout text, both odometer views show "-", and the buttons do
     * nothing.
     */
    private var record: Record? = null

    /**
     * super.show runs only when checkShowingDialog returns false for this dialog, manager and tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // The safe cast turns a Parcelable of any other type into null instead of throwing.
            record = it.getParcelable<Parcelable>(KEY_ATTENDANCE_CONFIRM_RECORD) as? Record
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_attendance_confirm, container, false)

        // The confirmed timesheet start comes first. The pending-approval start is used only when
        // timeSheet or its started_at is null, and then the time carries the approval_pending
        // label. When neither exists, both views keep their layout text.
        record?.timeSheet?.started_at?.let {
            view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_in_date_text_view).apply {
                text = it.toStringDayMonthYear()
            }
            view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_in_time_text_view).apply {
                text = it.toTimeString()
            }
        } ?: run {
            record?.pendingApproval()?.started_at?.let {
                view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_in_date_text_view).apply {
                    text = it.toStringDayMonthYear()
                }
                view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_in_time_text_view).apply {
                    // Result is the formatted time, a space, then the approval_pending string.
                    text = "${it.toTimeString()} ${getString(R.string.approval_pending)}"
                }
            }
        }

        // Same precedence as check-in: the confirmed finish first, then the pending-approval
        // finish with its label.
        record?.timeSheet?.finished_at?.let {
            view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_out_date_text_view).apply {
                text = it.toStringDayMonthYear()
            }
            view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_out_time_text_view).apply {
                text = it.toTimeString()
            }
        } ?: run {
            record?.pendingApproval()?.finished_at?.let {
                view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_out_date_text_view).apply {
                    text = it.toStringDayMonthYear()
                }
                view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_out_time_text_view).apply {
                    text = "${it.toTimeString()} ${getString(R.string.approval_pending)}"
                }
            }
        }

        // Both readings start as "-", so a record with no reading of a type still shows a
        // placeholder.
        view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_in_odometer_text_view).apply {
            text = "-"
        }

        view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_out_odometer_text_view).apply {
            text = "-"
        }

        // If several readings share a type, the last one in the list wins.
        record?.odometers?.let {
            /**
             * Readings of any type other than WORK_START or WORK_FINISH are skipped.
             */
            for (odometer in it) {
                when(odometer.type) {
                    OdometerStatusType.WORK_START -> {
                        view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_in_odometer_text_view).apply {
                            // The distance is joined to the km string with no space; for example,
                            // 120 becomes "120" followed by that string.
                            text = "${odometer.distance}"+ getString(R.string.km)
                        }
                    }
                    OdometerStatusType.WORK_FINISH -> {
                        view.findViewById<TextView>(R.id.dialog_attendance_confirm_check_out_odometer_text_view).apply {
                            text = "${odometer.distance}"+ getString(R.string.km)
                        }
                    }
                    else -> {}
                }
            }
        }

        // Passes the record to the listener. Nothing happens if the record or the listener is
        // null. The dialog is not dismissed here.
        view.findViewById<Button>(R.id.dialog_attendance_confirm_ok_button).setOnClickListener {
            record?.let {
                listener?.clickOkButton(it)
            }
        }

        view.findViewById<Button>(R.id.dialog_attendance_confirm_edit_button).setOnClickListener {
            record?.let {
                listener?.clickEditButton(it)
            }
        }

        return view
    }
}
