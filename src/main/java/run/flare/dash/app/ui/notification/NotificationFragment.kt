/*
 * Displays a worker's name and a list of Approval items fetched through NotificationViewModel,
 * which the fragment constructs directly, so the view model lives only as long as this fragment
 * instance. When the view is created, the fragment starts both fetches, attaches
 * NotificationAdapter to the RecyclerView, then observes three view model streams. Error messages
 * become Snackbars, the worker fills the name text view, and the approval list feeds the adapter
 * and toggles an empty-state text view.
 */
package run.flare.dash.app.ui.notification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import run.flare.dash.R
import run.flare.dash.app.ext.observe
import run.flare.dash.app.ext.observeUnhandledEvent

class NotificationFragment : Fragment() {
    private val notificationViewModel = NotificationViewModel()

    /**
     * One adapter instance held for the fragment's lifetime; initView attaches it, and the
     * approvals observer replaces its items wholesale.
     */
    private val approveHistoryDialogAdapter = NotificationAdapter()

    companion object {
        fun newInstance() =
            NotificationFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_notification, container, false)
    }

    /**
     * The fetches start before any observers exist. That is fine because results are delivered on
     * the main thread after this method returns, and by then observeData has registered.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // get data from server
        notificationViewModel.fetchWorker()
        notificationViewModel.getApprovals()
        initView()
        observeData()
    }

    private fun observeData() {
        // These observers are bound to viewLifecycleOwner, so their callbacks only run while the
        // view exists and requireView() inside them has a view to return.
        notificationViewModel.showNotification.observeUnhandledEvent(viewLifecycleOwner) { message ->
            val snackbar = Snackbar.make(
                requireView().findViewById<ConstraintLayout>(R.id.notification_root_view),
                message,
                Snackbar.LENGTH_LONG
            )
            snackbar.show()
        }
        notificationViewModel.worker.observe(viewLifecycleOwner) { worker ->
            requireView().findViewById<TextView>(R.id.notification_worker_name_text_view).text =
                worker.fullName()
        }
        notificationViewModel.notificationTimeSheetApproves.observe(viewLifecycleOwner) { approveList ->
            approveHistoryDialogAdapter.items = approveList
            // show the placeholder text only when there are no approvals
            requireView().findViewById<TextView>(R.id.notification_nothing_text_view).isVisible =
                approveList.isEmpty()
        }
    }

    private fun initView() {
        // init recycler view
        val context = requireView().findViewById<RecyclerView>(R.id.notification_recycler_view).context
        requireView().findViewById<RecyclerView>(R.id.notification_recycler_view).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.notification_recycler_view).adapter = approveHistoryDialogAdapter
    }
}
