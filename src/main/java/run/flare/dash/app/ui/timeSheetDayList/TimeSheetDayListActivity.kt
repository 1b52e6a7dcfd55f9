/*
 * Shows one day's time sheet records, passed in through the intent, and lets the user mark that
 * day as working or as leave. The record list feeds the adapter directly, and the first record's
 * date seeds the view model through its factory. The view model's LiveData then drives the
 * snackbar messages, the working/holiday button states, the leave reason text and the leave type
 * dialog. The layout must be set before initView and observeData, because both reach the synthetic
 * views.
 */
package run.flare.dash.app.ui.timeSheetDayList

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.app.AlertDialog
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_time_sheet_day_list.*

import java.util.ArrayList
import java.util.Date

import run.flare.dash.R
import run.flare.dash.app.data.model.LeaveType
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.ext.observe
import run.flare.dash.app.ext.observeUnhandledEvent
import run.flare.dash.app.ext.toDate
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ui.common.dialog.LeaveDialog.LeaveDialog
import run.flare.dash.app.ui.common.dialog.LeaveDialog.LeaveDialogListener
import run.flare.dash.app.ui.timeSheetDetail.TimeSheetDetailActivity

class TimeSheetDayListActivity : AppCompatActivity() {

    private val timeSheetDayListAdapter = TimeSheetDayListAdapter()

    /**
     * Created lazily on first access, in initView. The `!!` and `first()` mean the extra must be
     * present and non-empty, or this throws. If the first record's date cannot be parsed, today's
     * date is used instead.
     */
    private val timeSheetDayListViewModel: TimeSheetDayListViewModel by lazy {
        val timeSheetDate =
            intent.getParcelableArrayListExtra<Record>(EXTRA_RECORD_LIST)!!.first().date.toDate() ?: Date()
        ViewModelProviders.of(this, TimeSheetDayListViewModelFactory(timeSheetDate)).get(TimeSheetDayListViewModel::class.java)
    }

    companion object {
        const val EXTRA_RECORD_LIST = "EXTRA_RECORD_LIST"
        /**
         * Callers should pass at least one record, because the view model reads the first one to
         * get the day.
         */
        fun createIntent(packageContext: Context, records: List<Record>): Intent =
            Intent(packageContext, TimeSheetDayListActivity::class.java).apply {
                // The records are copied into an ArrayList because putParcelableArrayListExtra
                // takes only that type. Each Record is parcelled along with it.
                val list = arrayListOf<Record>()
                records.forEach { list.add(it) }
                putParcelableArrayListExtra(EXTRA_RECORD_LIST, list)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_sheet_day_list)

        // The same extra is read again here, so the adapter shows every record in the order given.
        val records = intent.getParcelableArrayListExtra<Record>(EXTRA_RECORD_LIST)!!
        timeSheetDayListAdapter.setData(records.toList())

        initView()
        observeData()
    }

    private fun initView() {
        time_sheet_day_text_view.text = timeSheetDayListViewModel.timeSheetDate.toStringDayMonthYear()

        time_sheet_day_list_back_button.setOnClickListener { finish() }

        time_sheet_day_list_recycler_view.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = timeSheetDayListAdapter

            // A tapped row opens its detail screen with that record's own date, not with the view
            // model's date.
            timeSheetDayListAdapter.onTimeSheetClick = { record ->
                startActivity(TimeSheetDetailActivity.createIntent(this@TimeSheetDayListActivity, record.date, record))
            }
        }

        // Working is shown as selected until notificationIsLeave emits its first value.
        time_sheet_day_list_working_button.isSelected = true

        // This does not open the dialog directly. It asks the view model for leave types, and the
        // dialog appears only when showLeaveTypeDialog emits them.
        time_sheet_day_list_holiday_button.setOnClickListener { timeSheetDayListViewModel.getLeaveTypeList() }

        // Answering yes clears the day's leave. Answering no only closes the alert.
        time_sheet_day_list_working_button.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.are_you_working)
                .setPositiveButton(getString(R.string.yes)) { dialogInterface: DialogInterface, i: Int ->
                    timeSheetDayListViewModel.deleteLeaveType()
                }
                .setNegativeButton(getString(R.string.no)) { dialogInterface: DialogInterface, i: Int ->
                }
                .show()
        }
    }

    private fun observeData() {
        // Each message emitted is shown in a long Snackbar on the root layout.
        timeSheetDayListViewModel.showNotification.observeUnhandledEvent(this) {
            Snackbar.make(
                time_sheet_day_list_root,
                it,
                Snackbar.LENGTH_LONG
            ).show()
        }

        // The pair's first value says whether the day is leave, and the second is the reason. For
        // example, (true, reason) selects holiday and shows the reason, while (false, anything)
        // selects working and hides the reason.
        timeSheetDayListViewModel.notificationIsLeave.observe(this) {
            time_sheet_day_list_working_button.isSelected = !it.first
            time_sheet_day_list_holiday_button.isSelected = it.first
            if (it.first) {
                time_sheet_day_list_leave_reason_text_view.text = it.second
                time_sheet_day_list_leave_reason_text_view.visibility = View.VISIBLE
            } else {
                time_sheet_day_list_leave_reason_text_view.visibility = View.GONE
            }
        }

        timeSheetDayListViewModel.showLeaveTypeDialog.observeUnhandledEvent(this) { leaveTypeList ->
            val newFragment = LeaveDialog.newInstance(leaveTypeList = leaveTypeList)
            newFragment.show(supportFragmentManager, LeaveDialog.TAG)
            // The listener is attached after show(). If the chosen leave type has a null id,
            // nothing is posted and the dialog stays open.
            newFragment.listener = object : LeaveDialogListener {
                override fun clickOKButton(leaveType: LeaveType) {
                    leaveType.id?.let {
                        timeSheetDayListViewModel.postLeaveType(it)
                        newFragment.dismiss()
                    }
                }
            }
        }

    }
}
