/*
 * Shows a list of approval records in a RecyclerView, with one inflated item layout per record.
 * Replacing the list redraws all rows. Binding first hides both the check-in and check-out
 * sections. It then shows each one only when the record has the matching start or finish time,
 * filling it with the date, the time, the reason, the detail and the status title and colour.
 */
package run.flare.dash.app.ui.notification

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import kotlinx.android.synthetic.main.item_notification_approval_history.view.*

import run.flare.dash.R
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.ext.toStringDayMonthYear
import run.flare.dash.app.ext.toTimeString
import run.flare.dash.app.ext.toDate

class NotificationAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Assigning a new list triggers a full redraw through notifyDataSetChanged; no item-level
     * diffing is done.
     */
    var items = emptyList<Approval>()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ApprovalHistoryHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_notification_approval_history, parent, false)
        )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // onCreateViewHolder only creates ApprovalHistoryHolder, so this check passes for every
        // holder from this adapter.
        if (holder is ApprovalHistoryHolder) {
            val context = holder.itemView.context
            with(holder.itemView) {
                val item = items[position]

                // Holders are reused, so both sections are hidden first; otherwise a section left
                // over from an earlier record could stay visible for a record without that time.
                item_notification_approval_history_in_time_layout.isGone = true
                item_notification_approval_history_out_time_layout.isGone = true

                // Parsed and formatted once, then shared by both sections.
                val dateString = item.date.toDate()?.toStringDayMonthYear()

                if (item.started_at != null) {
                    item_notification_approval_history_in_time_layout.isVisible = true
                    // Three lines: the date, the check-in label, then the start time.
                    item_notification_approval_history_in_time_text_view.text = StringBuilder()
                        .append(dateString).append('\n')
                        .append(context.getString(R.string.check_in)).append('\n')
                        .append(item.started_at?.toTimeString())
                        .toString()
                    item_notification_approval_history_in_time_approve_reason_text_view.text =
                        item.startApprovalReason?.name.toString()
                    item_notification_approval_history_in_time_detail_text_view.text =
                        item.startApprovalReasonDetail.toString()

                    // Uses the record's single status; the check-out section shows the same one.
                    item_notification_approval_history_in_time_status_text.text =
                        item.status.getTitle(context)
                    item_notification_approval_history_in_time_status_text.setTextColor(item.status.colorInt(
                        context))
                }
                // Checked independently of started_at, so a row may show the check-in section, the
                // check-out section, both or neither.
                if (item.finished_at != null) {
                    item_notification_approval_history_out_time_layout.isVisible = true
                    item_notification_approval_history_out_time_text_view.text = StringBuilder()
                        .append(dateString).append('\n')
                        .append(context.getString(R.string.check_out)).append('\n')
                        .append(item.finished_at?.toTimeString())
                        .toString()
                    item_notification_approval_history_out_time_approve_reason_text_view.text =
                        item.finishApprovalReason?.name.toString()
                    item_notification_approval_history_out_time_detail_text_view.text =
                        item.finishApprovalReasonDetail.toString()

                    item_notification_approval_history_out_time_status_text.text =
                        item.status.getTitle(
                            context)
                    item_notification_approval_history_out_time_status_text.setTextColor(item.status.colorInt(
                        context))
                }
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * A plain holder; binding reaches the views through the synthetic properties on itemView.
     */
    class ApprovalHistoryHolder(itemView: View) : ViewHolder(itemView)

}
