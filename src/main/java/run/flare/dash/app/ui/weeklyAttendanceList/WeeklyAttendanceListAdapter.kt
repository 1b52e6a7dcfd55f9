/*
 * Feeds a nine-row RecyclerView: rows 0 to 6 show the days reached by moving weeklyMinDate by the
 * row position, and rows 7 and 8 show the weekly and monthly summaries. Callers push state through
 * setData and setInCompleteRecordList, each of which replaces the stored values and rebinds every
 * row with notifyDataSetChanged. getItemViewType maps a position to a view type,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder dispatches on the holder
 * class. Tapping a day row passes that row's date to onDayClick.
 */
package run.flare.dash.app.ui.weeklyAttendanceList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import kotlinx.android.synthetic.main.item_time_sheet.view.*
import kotlinx.android.synthetic.main.item_time_sheet_summary.view.*

import run.flare.dash.R
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.RecordSummary
import run.flare.dash.app.ext.isSatureday
import run.flare.dash.app.ext.isSunday
import run.flare.dash.app.ext.isToday
import run.flare.dash.app.ext.move
import run.flare.dash.app.ext.toDayOfWeekString
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toStringDayMonthYearKey
import run.flare.dash.app.ext.toStringMonthYear
import run.flare.dash.app.ext.toOnlyMinoritySecond

class WeeklyAttendanceListAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read at click time, so it can be assigned after binding; while null, day clicks do nothing.
     */
    var onDayClick: ((Date) -> Unit)? = null

    /**
     * Base date for row 0. Until setData runs, it holds the time the adapter was created.
     */
    private var weeklyMinDate: Date = Date()
    /**
     * Both summaries stay null until setData is called.
     */
    private var weeklySummary: RecordSummary?= null
    private var monthlySummary: RecordSummary?= null

    /**
     * The date key of each day row is compared against these records to decide whether that row
     * shows the warning icon.
     */
    private var inCompleteRecordList: List<Record> = emptyList()

    class WeeklyAttendanceListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class WeeklyAttendanceListSummaryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setData(weeklyMinDate: Date, weeklySummary: RecordSummary, monthlySummary: RecordSummary) {
        this.weeklyMinDate = weeklyMinDate
        this.weeklySummary = weeklySummary
        this.monthlySummary = monthlySummary
        notifyDataSetChanged()
    }

    fun setInCompleteRecordList(inCompleteRecordList: List<Record>) {
        this.inCompleteRecordList = inCompleteRecordList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 1 comes from getItemViewType for positions 7 and 8. Any other type gets the day
        // layout.
        return if (viewType == 1) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time_sheet_summary, parent, false)

            WeeklyAttendanceListSummaryViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_time_sheet, parent, false)

            WeeklyAttendanceListViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is WeeklyAttendanceListSummaryViewHolder -> {
                // Both summaries share one layout, so the position decides which summary fills it.
                if (position == 7) {
                    holder.itemView.time_sheet_summary_total_time_text_view.text = "${weeklySummary?.workingHours} (OT ${weeklySummary?.overTimes})"
                    holder.itemView.time_sheet_summary_distance_text_view.text = weeklySummary?.distance?.toOnlyMinoritySecond()
                    holder.itemView.time_sheet_summary_header_text_view.text = holder.itemView.context.getString(R.string.weekly_summary)
                }

                if (position == 8) {
                    holder.itemView.time_sheet_summary_total_time_text_view.text = "${monthlySummary?.workingHours} (OT ${monthlySummary?.overTimes})"
                    holder.itemView.time_sheet_summary_distance_text_view.text = monthlySummary?.distance?.toOnlyMinoritySecond()
                    // The month and year in the header come from the current date, not from
                    // weeklyMinDate.
                    holder.itemView.time_sheet_summary_header_text_view.text = "${Date().toStringMonthYear()} ${holder.itemView.context.getString(R.string.monthly_summary)}"
                }
            }
            is WeeklyAttendanceListViewHolder -> {
                // The row position is the offset passed to move. For example, row 3 shows
                // weeklyMinDate.move(3).
                val date: Date = weeklyMinDate.move(position)

                // Each record's date field is compared with this day's key string. One match or
                // several matches give the same result.
                val matchInCompleteRecordList = inCompleteRecordList.filter {
                    it.date == date.toStringDayMonthYearKey()
                }

                // Both views are set in each branch because holders are recycled. The hidden icon
                // uses GONE, while the hidden dot uses INVISIBLE and keeps its space.
                if (matchInCompleteRecordList.isNotEmpty()) {
                    holder.itemView.item_time_sheet_warning_image_view.visibility = View.VISIBLE
                    holder.itemView.item_time_sheet_current_point_view.visibility = View.INVISIBLE
                } else {
                    holder.itemView.item_time_sheet_warning_image_view.visibility = View.GONE
                    holder.itemView.item_time_sheet_current_point_view.visibility = View.VISIBLE
                }

                // This is set on every bind so that a reused holder does not keep the previous
                // row's today marker.
                holder.itemView.item_time_sheet_current_point_view.isSelected = date.isToday()
                holder.itemView.item_time_sheet_day_of_the_week_text_view.text = date.toDayOfWeekString(holder.itemView.context)
                holder.itemView.item_time_sheet_day_month_year_text_view.text = date.toStringDayMonthYear()

                // Every branch sets a color, so a recycled row never keeps the previous day's
                // weekend color.
                if (date.isSatureday())
                    holder.itemView.item_time_sheet_day_of_the_week_text_view.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.blue))
                else if (date.isSunday())
                    holder.itemView.item_time_sheet_day_of_the_week_text_view.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.red))
                else
                    holder.itemView.item_time_sheet_day_of_the_week_text_view.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.black))

                // The listener captures this bind's date and replaces any earlier listener, so a
                // reused row reports its current day.
                holder.itemView.setOnClickListener {
                    onDayClick?.invoke(date)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The count is fixed at seven day rows plus two summary rows, whatever data has been set.
        return 9
    }

    // Rows 0-6 are the days of the week, rows 7 and 8 the weekly and monthly summaries.
    override fun getItemViewType(position: Int): Int {
        return if (position >= 7) 1 else 0
    }
}
