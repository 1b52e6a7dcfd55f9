/*
 * Shows one worker's attendance for a week as a list, lets the user step between weeks and opens a
 * tapped day's records in another screen. The fragment builds its own view model and adapter as
 * fields, so both live and die with this fragment instance. Setup runs in a fixed order: wire the
 * views, subscribe to view-model events, set the week bounds, then print them. Each resume asks
 * for the record summary, and the summary event fills the adapter and reveals the list. A day tap
 * goes through the view model, whose records event decides which screen to start.
 */
package run.flare.dash.app.ui.weeklyAttendanceList

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import run.flare.dash.R
import run.flare.dash.app.ext.observeUnhandledEvent
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ui.timeSheetDayList.TimeSheetDayListActivity
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity

class WeeklyAttendanceListFragment: Fragment() {
    companion object {
        fun newInstance(): WeeklyAttendanceListFragment {
            return WeeklyAttendanceListFragment()
        }
    }
    private val timeSheetListViewModel = WeeklyAttendanceListViewModel()
    private val timeSheetListAdapter = WeeklyAttendanceListAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_time_sheet_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        // Observers are registered before any request is made, so no event from the view model is
        // emitted before the fragment is listening.
        observeData()

        // The bounds must be set before showTimeSheetSelectView reads weeklyMinDate and
        // weeklyMaxDate.
        timeSheetListViewModel.setMinAndMaxDate()
        showTimeSheetSelectView()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from a day list or detail screen reloads the summary.
        timeSheetListViewModel.getRecordSummary()
    }

    private fun initView() {
        val userNameView = requireView()
            .findViewById<TextView>(R.id.time_sheet_worker_name_text_view)
        userNameView.text = timeSheetListViewModel.worker.fullName()

        requireView()
            .findViewById<RecyclerView>(R.id.time_sheet_recycler_view)
            .apply {
                // The list stays hidden until the first complete summary arrives and the summary
                // observer makes it visible.
                visibility = View.INVISIBLE
                layoutManager = LinearLayoutManager(context)
                adapter = timeSheetListAdapter
            }
        // The adapter only reports the tapped date; the view model decides what follows and
        // answers through notifyGetRecords.
        timeSheetListAdapter.onDayClick = { date ->
            timeSheetListViewModel.checkTimeSheet(date)
        }

        requireView()
            .findViewById<ImageButton>(R.id.time_sheet_select_date_back_button)
            .setOnClickListener {
                timeSheetListViewModel.setLastWeek()
                // The date labels are refreshed after every week change, because nothing else here
                // redraws them.
                showTimeSheetSelectView()
            }
        requireView()
            .findViewById<ImageButton>(R.id.time_sheet_select_date_forward_button)
            .setOnClickListener {
                timeSheetListViewModel.setNextWeek()
                showTimeSheetSelectView()
            }
    }
    private fun observeData() {
        timeSheetListViewModel.notifyGetTimeSheetSummary.observeUnhandledEvent(this) {
            // The list is filled only when the event is true and both the weekly and monthly
            // summaries are non-null; otherwise the adapter keeps its earlier data, and on first
            // load the list stays hidden.
            if (it) {
                val recordSummary = timeSheetListViewModel.weeklyRecordSummary ?: return@observeUnhandledEvent
                val monthlyRecordSummary = timeSheetListViewModel.monthlyRecordSummary ?: return@observeUnhandledEvent

                timeSheetListAdapter.setData(
                    timeSheetListViewModel.weeklyMinDate,
                    recordSummary,
                    monthlyRecordSummary
                )
                // The incomplete-record list is passed after setData, so it is applied to the data
                // that was just set.
                timeSheetListAdapter.setInCompleteRecordList(timeSheetListViewModel.inCompleteRecordList)

                val timeSheetRecyclerView = requireView()
                    .findViewById<RecyclerView>(R.id.time_sheet_recycler_view)
                timeSheetRecyclerView.visibility = View.VISIBLE
            }
        }
        timeSheetListViewModel.shownNotification.observeUnhandledEvent(this) {
            Snackbar.make(
                requireView().findViewById<ConstraintLayout>(R.id.time_sheet_root_view),
                it,
                Snackbar.LENGTH_LONG
            ).show()

        }
        timeSheetListViewModel.notifyGetRecords.observeUnhandledEvent(this){
            // The event can arrive while the fragment has no context, and then it is dropped.
            val context = this.context ?: return@observeUnhandledEvent
            // Several records open the day list; none or one open the detail screen
            if (it.second.size > 1) {
                startActivity(TimeSheetDayListActivity.createIntent(context, it.second))
            } else if (it.second.isEmpty()) {
                // With an empty list, only the pair's first value reaches the detail screen and
                // the record argument is null.
                startActivity(TimeSheetDetailActivity.createIntent(context, it.first, null))
            } else {
                startActivity(TimeSheetDetailActivity.createIntent(context, it.first, it.second.first()))
            }
        }
    }

    /**
     * Both labels show the current week bounds, formatted by toStringDayMonthYear.
     */
    private fun showTimeSheetSelectView() {
        val minDateTextView = requireView().findViewById<TextView>(R.id.time_sheet_select_min_date_text_view)
        val maxDateTextView = requireView().findViewById<TextView>(R.id.time_sheet_select_max_date_text_view)

        minDateTextView.text = timeSheetListViewModel.weeklyMinDate.toStringDayMonthYear()
        maxDateTextView.text = timeSheetListViewModel.weeklyMaxDate.toStringDayMonthYear()
    }
}
