/*
 * Dialog that lists the approvals given to newInstance and forwards edit and cancel taps on
 * check-in and check-out times to listener. newInstance copies the approvals into the fragment
 * arguments. onCreateView reads them back, connects the adapter's four callbacks to the listener
 * and gives the adapter its items. show is skipped when checkShowingDialog returns true, and
 * dismiss is skipped while the fragment has no FragmentManager.
 */
package run.flare.dash.app.ui.common.dialog.RequestApproveTimeSheetListDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import run.flare.dash.R
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.ext.checkShowingDialog

internal class RequestApproveTimeSheetListDialog : DialogFragment() {
    private val requestApproveTimeSheetListDialogAdapter = RequestApproveTimeSheetListDialogAdapter()

    var listener: RequestApproveTimeSheetListDialogListener? = null

    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_request_approve_time_sheet_list, container, false)

        view.findViewById<RecyclerView>(R.id.dialog_request_approve_time_sheet_list_recycler_view)
            .apply {
                layoutManager = LinearLayoutManager(context)
                adapter = requestApproveTimeSheetListDialogAdapter
            }

        // Each callback reads listener at tap time, so the listener may be set after the view is
        // created; while it is null, taps do nothing.
        requestApproveTimeSheetListDialogAdapter.onClickCheckInTimeEdit = {
            listener?.onClickCheckInTimeEdit(it)
        }
        // Delete taps on a row are reported as cancel events to the listener.
        requestApproveTimeSheetListDialogAdapter.onClickCheckInTimeDelete = {
            listener?.onClickCheckInTimeCancel(it)
        }

        requestApproveTimeSheetListDialogAdapter.onClickCheckOutTimeEdit = {
            listener?.onClickCheckOutTimeEdit(it)
        }
        requestApproveTimeSheetListDialogAdapter.onClickCheckOutTimeDelete = {
            listener?.onClickCheckOutTimeCancel(it)
        }

        // A missing arguments bundle or list gives an empty list rather than a failure.
        val approvalList = arguments
            ?.getParcelableArrayList<Approval>(EXTRA_APPROVAL_LIST)
            ?.toList() ?: emptyList()

        requestApproveTimeSheetListDialogAdapter.items = approvalList

        return view
    }

    override fun dismiss() {
        if (fragmentManager != null) {
            super.dismiss()
        }
    }

    companion object {
        const val EXTRA_APPROVAL_LIST: String = "EXTRA_APPROVAL_LIST"
        const val TAG: String = "RequestApproveTimeSheetListDialog"

        internal fun newInstance(approvals: List<Approval>): RequestApproveTimeSheetListDialog {
            val fragment = RequestApproveTimeSheetListDialog()
            val bundle = Bundle()

            // The Bundle API takes an ArrayList, so any List is copied into one first.
            val arrayList = ArrayList<Approval>().also { it.addAll(approvals) }
            bundle.putParcelableArrayList(EXTRA_APPROVAL_LIST, arrayList)
            fragment.arguments = bundle
            return fragment
        }
    }
}
