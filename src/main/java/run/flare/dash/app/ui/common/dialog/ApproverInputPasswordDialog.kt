/*
 * Shows a dialog, titled and coloured by the stamp kind, that first offers either to send an
 * approval request or to type an approver's password. The password page then shows the stamped
 * date and time. newInstance packs the kind and date into the arguments, onCreate reads them back,
 * and onCreateView inflates the layout, wires both pages and opens on the request page. Results
 * leave only through listener: the send-request button calls sendRequestToApproval and dismisses,
 * while OK passes the typed text to setPasscode and leaves the dialog open.
 */
package run.flare.dash.app.ui.common.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import java.util.Date
import run.flare.dash.R
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.checkShowingDialog
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toTimeString
import run.flare.dash.app.ui.common.StampDialogType

class ApproverInputPasswordDialog : DialogFragment() {

    /**
     * Root of the inflated layout, set in onCreateView; before that, showPasswordView finds no
     * views and changes nothing.
     */
    private var dialogView: View? = null
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl()
    /**
     * These defaults stand until onCreate overwrites them from the bundle that newInstance writes.
     */
    private var stampDialogType: StampDialogType = StampDialogType.CHECK_IN
    /**
     * Date() here is the creation time; it is kept only when the bundle holds no Date under
     * KEY_DATE.
     */
    private var updateDate: Date = Date()
    private var passCode: String = ""
    /**
     * Assigned by the caller after construction. While it is null, taps reach no one, though
     * send-request still dismisses the dialog.
     */
    var listener: ApproverInputPasswordDialogListener? = null

    override fun show(manager: FragmentManager, tag: String?) {
        // The dialog is added only when checkShowingDialog returns false for this manager and tag.
        if (!checkShowingDialog(manager, tag)) super.show(manager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // arguments is null when the dialog is built without newInstance, so the field defaults
        // above remain.
        arguments?.apply {
            val index = this.getInt(key_type)
            stampDialogType = StampDialogType.fromInt(index)
            (getSerializable(KEY_DATE) as? Date)?.let { updateDate = it }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialogView = inflater.inflate(R.layout.dialog_approver_input_password, container, false)
        dialogView?.findViewById<TextView>(R.id.dialog_approver_input_password_title_text_view)?.apply {
            text = stampDialogType.titleLabel(this.context)
        }
        dialogView?.findViewById<TextView>(R.id.dialog_approver_input_password_title_text_view)?.apply {
            setTextColor(stampDialogType.titleColor(this.context))
        }
        // Both pages are wired before the request page is made visible. The password page stays
        // hidden until the input-password button calls showPasswordView.
        this.dialogView?.let {
            setPasswordRequestView(it)
            setPasswordView(it)
        }
        showPasswordRequestView()
        dialogView?.findViewById<Button>(R.id.dialog_approver_input_password_password_request_cancel_button)?.setOnClickListener {
            dismiss()
        }
        dialogView?.findViewById<Button>(R.id.dialog_approver_input_password_password_cancel_button)?.setOnClickListener {
            dismiss()
        }
        // inflate always returns a view, so dialogView is non-null here.
        return dialogView!!
    }

    private fun showPasswordRequestView() {
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_approver_input_password_password_request_layout)?.visibility = View.VISIBLE
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_approver_input_password_password_layout)?.visibility = View.GONE
    }

    private fun setPasswordRequestView(view: View) {
        val context = view.context
        view.findViewById<Button>(R.id.dialog_approver_input_password_input_password_button)?.apply {
            background = stampDialogType.buttonBackground(context)
        }
        view.findViewById<Button>(R.id.dialog_approver_input_password_input_password_button)?.setOnClickListener {
            this.showPasswordView()
        }
        // The send-request button shows when isTwoStructureType() is true or isPartTime() is
        // false. For example, a worker with isPartTime() true and isTwoStructureType() false gets
        // GONE and sees only the password route.
        if (workerRepository.getLocalWorker().isTwoStructureType() || !workerRepository.getLocalWorker().isPartTime()) {
            view.findViewById<Button>(R.id.dialog_approver_input_password_send_request_button)?.visibility =
                    View.VISIBLE
        } else {
            view.findViewById<Button>(R.id.dialog_approver_input_password_send_request_button)?.visibility =
                    View.GONE
        }
        view.findViewById<Button>(R.id.dialog_approver_input_password_send_request_button)?.apply {
            background = stampDialogType.buttonBackground(context)
        }
        view.findViewById<Button>(R.id.dialog_approver_input_password_send_request_button)?.setOnClickListener {
            listener?.sendRequestToApproval()
            dismiss()
        }
    }

    fun showPasswordView() {
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_approver_input_password_password_request_layout)?.visibility = View.GONE
        dialogView?.findViewById<ConstraintLayout>(R.id.dialog_approver_input_password_password_layout)?.visibility = View.VISIBLE
        // The date and time come from updateDate each time the page opens, so they show the
        // argument date, not the moment of the tap.
        dialogView?.findViewById<TextView>(R.id.dialog_approver_input_password_password_date_text_view)?.apply {
            text = updateDate.toStringDayMonthYear()
        }
        dialogView?.findViewById<TextView>(R.id.dialog_approver_input_password_time_text_view)?.apply {
            text = updateDate.toTimeString()
        }
    }

    private fun setPasswordView(view: View) {
        view.findViewById<Button>(R.id.dialog_approver_input_password_password_ok_button)?.apply {
            background = stampDialogType.buttonBackground(view.context)
        }
        view.findViewById<Button>(R.id.dialog_approver_input_password_password_ok_button)?.setOnClickListener {
            // The field is read at tap time and stored in passCode before being passed on; an
            // empty field gives "".
            this@ApproverInputPasswordDialog.passCode = view.findViewById<EditText>(R.id.dialog_approver_input_password_password_password_edit_text).text.toString()
            listener?.setPasscode(this.passCode)
            // context is asserted non-null, so the dialog must still be attached when OK is
            // tapped.
            val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(view.findViewById<EditText>(R.id.dialog_approver_input_password_password_password_edit_text).windowToken, 0)
        }
        // Shows the keyboard when the password field gains focus and hides it when focus leaves. v
        // is the field itself, and findViewById on a view returns that view when the id matches.
        view.findViewById<EditText>(R.id.dialog_approver_input_password_password_password_edit_text).setOnFocusChangeListener { v, hasFocus ->
            val inputMethodManager = context!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (hasFocus) {
                inputMethodManager.showSoftInput(v.findViewById<EditText>(R.id.dialog_approver_input_password_password_password_edit_text), 0)
            } else {
                inputMethodManager.hideSoftInputFromWindow(v.findViewById<EditText>(R.id.dialog_approver_input_password_password_password_edit_text).windowToken, 0)
            }
        }
    }

    companion object {
        const val TAG = "ApproverInputPasswordDialog"
        /**
         * newInstance and onCreate share these keys. Changing one without the other loses the
         * value, and the defaults are used.
         */
        val key_type = "stampDialogType"
        val KEY_DATE = "KEY_DATE"

        /**
         * The kind is stored as its int code and the date as a Serializable; onCreate decodes them
         * with fromInt and a safe cast.
         */
        internal fun newInstance(stampDialogType: StampDialogType, date: Date): ApproverInputPasswordDialog {
            val result = ApproverInputPasswordDialog()
            val bundle = Bundle()
            bundle.putInt(key_type, stampDialogType.int)
            bundle.putSerializable(KEY_DATE, date)
            result.arguments = bundle
            return result
        }
    }
}
