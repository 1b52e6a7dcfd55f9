/*
 * Binds each Record to a row showing its date, flags for a missing check-in or check-out time, and
 * an edit button. Items are replaced wholesale through the items setter, which redraws the whole
 * list, and a button click passes the row's Record to onClickEdit. The button label depends on the
 * local worker's editing type, which comes from a WorkerRepositoryImpl that this adapter builds
 * itself.
 */
package run.flare.dash.app.ui.common.dialog.TimeSheetFixDatePickerDialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.WorkerEditingTimeSheetType
import run.flare.dash.app.data.repository.WorkerRepository
import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.ext.toDate
import run.flare.dash.app.ext.toStringDayMonthYear

class TimeSheetFixDatePickerDialogAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Every assignment calls notifyDataSetChanged, so a new list is redrawn in full rather than
     * diffed.
     */
    var items: List<Record> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    private val workerRepository: WorkerRepository = WorkerRepositoryImpl()
    var onClickEdit: ((Record) -> Unit)? = null

    override fun onCreateViewHolder(
        parent: ViewGroup, viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_time_sheet_fix_date,
            parent,
            false
        )
        return TimeSheetListViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TimeSheetListViewHolder) {
            val item = items[position]
            // toDate may give null; the text below is then set to null and the date view shows
            // empty.
            val date = item.date.toDate()

            val dayMonthYearTextView =
                holder.itemView.findViewById<TextView>(R.id.item_time_sheet_fix_date_day_month_year_text_view)
                    .apply {
                        text = date?.toStringDayMonthYear()
                    }

            val timeSheet = item.timeSheet
            val checkInMissingTextView =
                holder.itemView.findViewById<TextView>(R.id.item_time_sheet_fix_date_check_in_missing_text_view)
                    .apply {
                        // A time counts as missing when the whole timeSheet is null or its field
                        // is null. For example, started_at set with finished_at null shows only
                        // the check-out flag.
                        visibility = if (timeSheet?.started_at == null) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
            val checkOutMissingTextView =
                holder.itemView.findViewById<TextView>(R.id.item_time_sheet_fix_date_check_out_missing_text_view)
                    .apply {
                        visibility = if (timeSheet?.finished_at == null) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }

            // This is looked up on every bind. Only the DISABLED type changes the button text to
            // R.string.check; other types leave the text as it is.
            if (workerRepository.getLocalWorker().workerEditingTimeSheetType == WorkerEditingTimeSheetType.DISABLED) {
                holder.itemView.findViewById<Button>(R.id.item_time_sheet_fix_date_edit_button)
                    .setText(R.string.check)
            }
            val editTextView =
                holder.itemView.findViewById<Button>(R.id.item_time_sheet_fix_date_edit_button)
                    .apply {
                        // The listener captures this row's item and reads onClickEdit only when
                        // tapped, so a callback set after binding still applies.
                        setOnClickListener { onClickEdit?.invoke(item) }
                    }
        }
    }

    override fun getItemCount() = items.size

    class TimeSheetListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
