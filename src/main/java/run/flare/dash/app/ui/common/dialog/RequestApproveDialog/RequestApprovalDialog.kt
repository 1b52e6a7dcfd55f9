/*
 * Shows a dialog for picking an approval reason and entering detail text. onCreate starts loading
 * the reasons from ApprovalRepositoryImpl on a background thread. Back on the main thread, it
 * fills RequestApprovalDialogAdapter with them, plus any type and detail passed in through
 * newInstance, and shows any load error in an alert. onCreateView puts the adapter in a list and
 * wires OK and Cancel, with OK handing the adapter's selection and text to the listener. The
 * subscription is kept in disposables and cleared in onDestroy.
 */
package run.flare.dash.app.ui.common.dialog.RequestApproveDialog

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
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import run.flare.dash.R
import run.flare.dash.app.data.model.ApprovalReasonType
import run.flare.dash.app.data.repository.ApprovalRepositoryImpl
import run.flare.dash.app.ext.checkShowingDialog

class RequestApprovalDialog: DialogFragment() {
    override fun show(manager: FragmentManager, tag: String?) {
        // super.show is reached only when checkShowingDialog reports false for the given manager
        // and tag.
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    internal var listener: RequestApprovalDialogListener? = null

    private val requestApprovalDialogAdapter = RequestApprovalDialogAdapter()
    private val approvalRepository = ApprovalRepositoryImpl()
    protected val disposables = CompositeDisposable()

    companion object {
        const val TAG = "RequestApprovalDialog"

        val KEY_APPROVAL_REASON_TYPE = "KEY_APPROVAL_REASON_TYPE"
        val KEY_APPROVAL_REASON_DETAIL = "KEY_APPROVAL_REASON_DETAIL"
        // Both arguments are optional: the detail defaults to an empty string, and a null type
        // means no reason is preselected.
        internal fun newInstance(approvalReasonType: ApprovalReasonType? = null, approvalReasonDetail: String = ""): RequestApprovalDialog {
            val requestApprovalDialog = RequestApprovalDialog()
            val args = Bundle()
            args.putParcelable(KEY_APPROVAL_REASON_TYPE, approvalReasonType)
            args.putString(KEY_APPROVAL_REASON_DETAIL, approvalReasonDetail)
            requestApprovalDialog.arguments = args
            return requestApprovalDialog
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val approvalReasonType: ApprovalReasonType? = arguments?.getParcelable(KEY_APPROVAL_REASON_TYPE)
        // This can still be null if the arguments bundle or the key is absent, and it is passed to
        // the adapter as is.
        val approvalReasonDetail: String? = arguments?.getString(KEY_APPROVAL_REASON_DETAIL)

        // The fetch starts here rather than in onCreateView, so the request begins as soon as the
        // fragment is created. The adapter field is filled when the result arrives, whether or not
        // the view exists yet.
        approvalRepository.getApprovalReasons()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { error ->
                    AlertDialog.Builder(requireContext())
                        .setMessage(error.localizedMessage)
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                        }
                        .show()
                },
                onSuccess = { reasonTypes ->
                    requestApprovalDialogAdapter.setData(
                        approvalReasonType,
                        approvalReasonDetail,
                        reasonTypes
                    )
                }
            ).addTo(disposables)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes the pending request, so its success or error callback does not run
        // after the fragment is destroyed.
        disposables.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_request_approval, container, false)

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.dialog_request_approval_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = requestApprovalDialogAdapter

        val okButton = rootView.findViewById<Button>(R.id.dialog_request_approval_ok_button)
        okButton.setOnClickListener {
            val selectedApproval = requestApprovalDialogAdapter.selectedApproval
            // Only a chosen reason is required; the detail text may be empty and is read from the
            // adapter's edit field at the moment of the tap.
            if (selectedApproval != null) {
                val detail = requestApprovalDialogAdapter.inputEditText?.text.toString()
                listener?.clickOKButton(selectedApproval, detail)
            } else {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.request_approval_dialog_description)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    }
                    .show()
            }
        }

        val cancelButton = rootView.findViewById<Button>(R.id.dialog_request_approval_cancel_button)
        cancelButton.setOnClickListener { dismiss() }

        return rootView
    }
}
