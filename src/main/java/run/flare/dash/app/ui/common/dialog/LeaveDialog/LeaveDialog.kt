/*
 * Shows a leave-type picker as a dialog fragment. newInstance packs an optional existing Leave and
 * the list of choices into the arguments, onCreate unpacks them into a LeaveDialogAdapter, and
 * onCreateView puts that adapter in a list with OK and Cancel buttons. The adapter holds the
 * current selection, which OK reads and hands to the listener; the dialog keeps no selection of
 * its own.
 */
package run.flare.dash.app.ui.common.dialog.LeaveDialog

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.Leave
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.ext.checkShowingDialog

class LeaveDialog : DialogFragment() {
    /**
     * The framework show runs only when checkShowingDialog returns false for this manager and tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    companion object {
        const val TAG = "LeaveDialog"

        val KEY_LEAVE = "KEY_LEAVE"
        val KEY_LEAVE_TYPE_LIST = "KEY_LEAVE_TYPE_LIST"
        internal fun newInstance(
            leave: Leave? = null, leaveTypeList: List<LeaveType>
        ): LeaveDialog {
            val leaveDialog = LeaveDialog()
            val args = Bundle()

            // The list is copied into an ArrayList because putParcelableArrayList accepts only
            // that type.
            val pList = ArrayList<LeaveType>()
            pList.addAll(leaveTypeList)
            args.putParcelableArrayList(KEY_LEAVE_TYPE_LIST, pList)
            // A null leave is stored as is, so the dialog opens with nothing preselected.
            args.putParcelable(KEY_LEAVE, leave)
            leaveDialog.arguments = args

            return leaveDialog
        }
    }

    var listener: LeaveDialogListener? = null
    var rootView: View? = null
    private val leaveDialogAdapter = LeaveDialogAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val leave: Leave? = arguments?.getParcelable(KEY_LEAVE)
        // If the list argument is missing, this falls back to an empty list and the picker has no
        // rows.
        val leaveTypeList: List<LeaveType> = arguments?.getParcelableArrayList(KEY_LEAVE_TYPE_LIST) ?: emptyList()

        // The preselection is the leave's own leave_type, which the adapter matches against the
        // choices by name.
        leaveDialogAdapter.setData(selectedLeaveType = leave?.leave_type, leaveTypeList = leaveTypeList.toList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.dialog_leave, container, false)
        val rootView = rootView!!

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.dialog_leave_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = leaveDialogAdapter

        val okButton = rootView.findViewById<Button>(R.id.dialog_leave_ok_button)
        okButton.setOnClickListener {
            val selectedLeaveType = leaveDialogAdapter.selectedLeaveType

            // With no selection the listener is not called, and a message asks the user to choose
            // first.
            if (selectedLeaveType != null) {
                listener?.clickOKButton(selectedLeaveType)
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.leave_dialog_please_select)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    }
                    .show()
            }
        }

        val cancelButton = rootView.findViewById<Button>(R.id.dialog_leave_cancel_button)
        cancelButton.setOnClickListener { dismiss() }

        return rootView
    }
}
