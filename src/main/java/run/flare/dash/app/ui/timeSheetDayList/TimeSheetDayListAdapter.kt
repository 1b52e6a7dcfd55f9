/*
 * Binds a list of day records to RecyclerView rows, all using one row layout. A caller hands a
 * whole list to setData, which swaps it in and redraws every row. Each bind reads the record at
 * its position and shows either a leave label or the in time, out time and approver. A tap passes
 * the bound record to onTimeSheetClick, and nothing happens while that callback is null.
 */
package run.flare.dash.app.ui.timeSheetDayList

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.ext.toTimeString

class TimeSheetDayListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so getItemCount is 0 and no row binds before setData; the list is replaced
     * whole, never edited in place.
     */
    private var records: List<Record> = emptyList()

    /**
     * Read when a tap happens, not when the row binds, so setting it after rows are shown still
     * takes effect.
     */
    var onTimeSheetClick: ((record: Record) -> Unit)? = null


    fun setData(records: List<Record>) {

        this.records = records

        // Full refresh with no diff against the old list, so every visible row rebinds.
        notifyDataSetChanged()
    }

    /**
     * Keeps no view references, so each bind looks its views up with findViewById.
     */
    class TimeSheetDayListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
    ): RecyclerView.ViewHolder {

        val view =
            LayoutInflater.from(parent.context).inflate(
                    R.layout.item_time_sheet_day_list,
                    parent,
                    false
            )

        /**
         * This is the only holder type created here, so the type check in onBindViewHolder passes
         * for every row this adapter makes.
         */
        return TimeSheetDayListViewHolder(
                view
        )

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TimeSheetDayListViewHolder) {
            val context = holder.itemView.context
            val record = records[position]

            // Rows are recycled and the leave branch never sets these three texts, so all are
            // cleared first to stop a previous row's times and approver showing on a leave row.
            holder.itemView.findViewById<TextView>(R.id.time_sheet_in_date_text_view).text = ""
            holder.itemView.findViewById<TextView>(R.id.time_sheet_out_date_text_view).text = ""
            holder.itemView.findViewById<TextView>(R.id.time_sheet_approver_text_view).text = ""

            when {
                // A leave takes precedence: when one is present, the time sheet fields are not
                // shown even if they are set.
                record.leave != null -> {
                    holder.itemView.findViewById<TextView>(R.id.time_sheet_leave_text_view).visibility =
                            View.VISIBLE
                    holder.itemView.findViewById<TextView>(R.id.time_sheet_leave_text_view).text =
                            record.leave?.leave_type?.name.toString()
                }
                else -> {
                    holder.itemView.findViewById<TextView>(R.id.time_sheet_leave_text_view).visibility =
                            View.GONE
                    // A start time shows as the formatted time followed by the in label on a clear
                    // background; with no start time, a placeholder on gray marks the missing
                    // punch. For example, with started_at set and finished_at null, the in cell
                    // shows the time and the out cell shows the gray placeholder.
                    if (record.timeSheet?.started_at != null) {
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_in_date_text_view).text =
                                "${toTimeString(record.timeSheet?.started_at)}  ${context.getString(R.string.`in`)}"
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_in_date_text_view)
                            .setBackgroundColor(
                                ContextCompat.getColor(context, R.color.clear)
                            )
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_in_date_text_view).text =
                                "■■:■■"
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_in_date_text_view)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.middleGray))

                    }

                    // Same rule as the start time, applied to the finish time and the out label.
                    if (record.timeSheet?.finished_at != null) {
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_out_date_text_view).text =
                                "${toTimeString(record.timeSheet?.finished_at)}  ${context.getString(R.string.out)}"
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_out_date_text_view)
                            .setBackgroundColor(
                                ContextCompat.getColor(context, R.color.clear)
                            )
                    } else {
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_out_date_text_view).text =
                                "■■:■■"
                        holder.itemView.findViewById<TextView>(R.id.time_sheet_out_date_text_view)
                            .setBackgroundColor(ContextCompat.getColor(context, R.color.middleGray))

                    }

                    // A missing time sheet or approver gives null here, which leaves the earlier
                    // cleared text empty.
                    holder.itemView.findViewById<TextView>(R.id.time_sheet_approver_text_view).text =
                            record.timeSheet?.approver?.fullName()
                }
            }

            // The lambda captures this bind's record, so a tap reports the record most recently
            // bound to this row.
            holder.itemView.setOnClickListener {
                onTimeSheetClick?.invoke(record)
            }

        }
    }

    override fun getItemCount(): Int = records.size
}
