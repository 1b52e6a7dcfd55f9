/*
 * Shows a two-step dialog for entering a work time: first a request panel with a description and
 * an OK button, then an input panel with a date text, a 24-hour time picker and its own OK button.
 * newInstance packs the stamp type and an optional date into the fragment arguments, onCreate
 * reads them back into stampDialogType and updateTimeSheetDate, and onCreateView builds both
 * panels before showing the request panel. updateTimeSheetDate is the state shared by the date
 * picker callbacks and the final OK, which joins it with the picker's hour and minute, refuses
 * times past the next full hour and passes the result to listener.setDate. Cancel on either panel
 * calls listener.tapCancel.
 */
package run.flare.dash.app.ui.common.dialog

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Calendar
import java.util.Date
import run.flare.dash.R
import run.flare.dash.app.ext.checkShowingDialog
import run.flare.dash.app.ext.hourString
import run.flare.dash.app.ext.minuteString
import run.flare.dash.app.ext.toDay
import run.flare.dash.app.ext.toHour
import run.flare.dash.app.ext.toMinute
import run.flare.dash.app.ext.toMonth
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toYear
import run.flare.dash.app.ui.common.CustomTimePicker
import run.flare.dash.app.ui.common.StampDialogType

class WorkerInputTimeDialog: DialogFragment() {

    companion object {
        const val TAG = "WorkerInputTimeDialog"
        val key_type = "WorkerInputTimeDialog"
        val KEY_DATE = "KEY_DATE"

        /**
         * The date is stored as epoch milliseconds and only when given, so onCreate can tell a
         * missing date from a set one.
         */
        internal fun newInstance(stampDialogType: StampDialogType, date: Date? = null): WorkerInputTimeDialog {
            val fragment = WorkerInputTimeDialog()
            val bundle = Bundle()
            bundle.putInt(key_type, stampDialogType.int)
            if (date != null) bundle.putLong(KEY_DATE, date.time)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Defaults to CHECK_IN until onCreate reads the arguments; CHECK_IN also locks the date so
     * only the time can change.
     */
    private var stampDialogType: StampDialogType = StampDialogType.CHECK_IN

    /**
     * Starts at the moment the fragment is built, so without a KEY_DATE argument the dialog opens
     * on the current date and time.
     */
    private var updateTimeSheetDate = Date()

    /**
     * Kept so the show methods can switch panels after creation; before onCreateView it is null
     * and they do nothing.
     */
    private var dialogView: View? = null

    /**
     * Must be set by the caller; if it is null, OK and cancel taps have no effect, and nothing in
     * this class dismisses the dialog itself.
     */
    var listener: WorkerInputTimeDialogListener? = null

    /**
     * When checkShowingDialog returns true, super.show is skipped and no second transaction is
     * made.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (checkShowingDialog(this, manager, tag)) return
        super.show(manager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = this.arguments
        if (bundle != null) {
            stampDialogType = StampDialogType.fromInt(bundle.getInt(key_type))
            // getLong returns 0 for a missing key, so an absent date, or one at or before the
            // epoch, leaves the current time in place.
            if (bundle.getLong(KEY_DATE) > 0) {
                updateTimeSheetDate.time = bundle.getLong(KEY_DATE)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView: View = inflater.inflate(R.layout.dialog_worker_input_time, container, false)
        dialogView = rootView
        rootView.findViewById<TextView>(R.id.dialog_worker_input_time_title_text_view).text = stampDialogType.titleLabel(rootView.context)
        rootView.findViewById<TextView>(R.id.dialog_worker_input_time_title_text_view).setTextColor(stampDialogType.titleColor(rootView.context))

        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_cancel_button).setOnClickListener {
            listener?.tapCancel()
        }

        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_request_cancel_button).setOnClickListener {
            listener?.tapCancel()
        }

        // Both panels are wired once here; which one is visible is then only a matter of
        // visibility flags.
        setInputDateRequestView(rootView)
        setInputDateView(rootView)

        showInputDateRequestView()

        return rootView
    }

    /**
     * The two panels are exclusive: one is VISIBLE while the other is GONE, so they never share
     * layout space.
     */
    private fun showInputDateRequestView() {
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_worker_input_time_input_date_request_layout)?.visibility = ConstraintLayout.VISIBLE
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_worker_input_time_input_date_layout)?.visibility = ConstraintLayout.GONE
    }

    private fun setInputDateRequestView(rootView: View) {
        val context = rootView.context

        //説明文の設定
        rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_date_request_description_text_view).text = context.getString(R.string.approve_attendance_dialog_input_date_request_description)

        //OKボタン
        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_request_ok_button).text = context.getString(R.string.ok)
        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_request_ok_button).background = stampDialogType.buttonBackground(context)
        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_request_ok_button).setOnClickListener {
            showInputDateView()
        }
    }

    /**
     * Public, so a caller can skip the request panel; it changes nothing unless onCreateView has
     * already run.
     */
    fun showInputDateView() {
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_worker_input_time_input_date_request_layout)?.visibility = ConstraintLayout.GONE
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_worker_input_time_input_date_layout)?.visibility = ConstraintLayout.VISIBLE
    }

    private fun setInputDateView(rootView: View) {

        val context = rootView.context

        val sheetHour = updateTimeSheetDate.toHour()
        val sheetMinute = updateTimeSheetDate.toMinute()

        // Label and picker start from the same hour and minute, and the listener below keeps the
        // label in step as the picker turns.
        rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_time_text_view).text = "${sheetHour.hourString()}:${sheetMinute.minuteString()}"
        rootView.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).hour = sheetHour
        rootView.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).minute = sheetMinute
        rootView.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).setIs24HourView(true)
        rootView.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).setOnTimeChangedListener { timePicker, hour, minute ->
            rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_time_text_view).text = "${hour.hourString()}:${minute.minuteString()}"
        }

        rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_date_text_view).text = updateTimeSheetDate.toStringDayMonthYear()

        rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_date_text_view).setOnClickListener {

            // For CHECK_IN the date cannot be changed, so the tap is ignored and no picker opens.
            if (stampDialogType == StampDialogType.CHECK_IN) return@setOnClickListener

            // A new Calendar is made per tap and seeded with the current date, so the picker opens
            // on the date last chosen.
            val dateSetCalendar = Calendar.getInstance()

            dateSetCalendar.time = updateTimeSheetDate
            val initYear = dateSetCalendar[Calendar.YEAR]
            val initMonth = dateSetCalendar[Calendar.MONTH]
            val initDay = dateSetCalendar[Calendar.DAY_OF_MONTH]

            DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                    // This is Calendar.set(year, month, day); the month index comes straight from
                    // DatePicker, and hour and minute are kept, e.g. picking 3 March on a 09:30
                    // date gives 3 March 09:30.
                    dateSetCalendar[year, monthOfYear] = dayOfMonth
                    // Only the shared date changes here; the time picker's hour and minute are
                    // read later, at OK.
                    updateTimeSheetDate = dateSetCalendar.time

                    rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_date_text_view).text = updateTimeSheetDate.toStringDayMonthYear()
                }
            }, initYear, initMonth, initDay).show()
        }

        // Opens the same date picker as tapping the date text, under the same CHECK_IN rule.
        rootView.findViewById<ImageButton>(R.id.dialog_worker_input_time_calender_left_arrow_button).setOnClickListener {

            if (stampDialogType == StampDialogType.CHECK_IN) return@setOnClickListener

            val dateSetCalendar = Calendar.getInstance()

            dateSetCalendar.time = updateTimeSheetDate
            val initYear = dateSetCalendar[Calendar.YEAR]
            val initMonth = dateSetCalendar[Calendar.MONTH]
            val initDay = dateSetCalendar[Calendar.DAY_OF_MONTH]

            DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                    dateSetCalendar[year, monthOfYear] = dayOfMonth
                    updateTimeSheetDate = dateSetCalendar.time

                    rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_date_text_view).text = updateTimeSheetDate.toStringDayMonthYear()
                }
            }, initYear, initMonth, initDay).show()
        }

        // Same handling as the left arrow: it opens the date picker on the current date.
        rootView.findViewById<ImageButton>(R.id.dialog_worker_input_time_calender_right_arrow_button).setOnClickListener {

            if (stampDialogType == StampDialogType.CHECK_IN) return@setOnClickListener

            val dateSetCalendar = Calendar.getInstance()

            dateSetCalendar.time = updateTimeSheetDate
            val initYear = dateSetCalendar[Calendar.YEAR]
            val initMonth = dateSetCalendar[Calendar.MONTH]
            val initDay = dateSetCalendar[Calendar.DAY_OF_MONTH]

            DatePickerDialog(requireContext(), object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePicker: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int) {

                    dateSetCalendar[year, monthOfYear] = dayOfMonth
                    updateTimeSheetDate = dateSetCalendar.time

                    rootView.findViewById<TextView>(R.id.dialog_worker_input_time_input_date_text_view).text = updateTimeSheetDate.toStringDayMonthYear()
                }
            }, initYear, initMonth, initDay).show()
        }

        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_ok_button).background = stampDialogType.buttonBackground(context)
        rootView.findViewById<Button>(R.id.dialog_worker_input_time_input_date_ok_button).setOnClickListener {

            // The day comes from updateTimeSheetDate, whether it was set by an argument or by a
            // date pick.
            val year = updateTimeSheetDate.toYear()
            val month = updateTimeSheetDate.toMonth()
            val day = updateTimeSheetDate.toDay()

            val newHour = rootView.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).hour
            val newMinute = rootView.findViewById<CustomTimePicker>(R.id.dialog_worker_input_time_input_date_time_picker).minute

            //入力された時間 作成
            val inputTimeCalendar = Calendar.getInstance()
            // The date comes from updateTimeSheetDate and the hour and minute from the picker, on
            // the whole minute: seconds left from Calendar.getInstance() would skew the hours the
            // server computes.
            inputTimeCalendar.set(year, month, day, newHour, newMinute)
            inputTimeCalendar.set(Calendar.SECOND, 0)
            inputTimeCalendar.set(Calendar.MILLISECOND, 0)
            val inputTime = inputTimeCalendar.time

            //入力可能な最大時間 作成
            val maxInputTimeCalendar = Calendar.getInstance()
            val nowDate = Date()
            // The limit is the next full hour from now, e.g. at 14:37 it is 15:00; at 23:xx the
            // hour 24 rolls over to 00:00 of the next day, since Calendar is lenient by default.
            maxInputTimeCalendar.set(nowDate.toYear(), nowDate.toMonth(), nowDate.toDay(), nowDate.toHour() + 1, 0)
            val maxInputTime = maxInputTimeCalendar.time

            // A time after the limit shows an alert and returns, so neither updateTimeSheetDate
            // nor the listener changes; the alert's OK only closes it.
            if (inputTime.time > maxInputTime.time) {
                AlertDialog.Builder(context)
                    .setMessage(getString(R.string.input_time_validation))
                    .setPositiveButton(getString(R.string.ok)) { dialog, which ->

                    }
                    .show()
                return@setOnClickListener
            }

            // Saved before the callback, so if the dialog stays open, a later OK or date pick
            // starts from the accepted time.
            updateTimeSheetDate = inputTimeCalendar.time
            listener?.setDate(updateTimeSheetDate)
        }
    }
}
