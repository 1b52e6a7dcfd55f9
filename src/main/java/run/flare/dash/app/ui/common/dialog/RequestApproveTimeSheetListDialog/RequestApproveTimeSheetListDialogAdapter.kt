/*
 * Shows a list of approvals as rows that each have an optional check-in section and an optional
 * check-out section, with the time, the reason name and the reason detail. The host assigns items
 * to fill the list and sets the four nullable callbacks to learn which approval's edit or delete
 * button was tapped. Binding first hides both sections, then shows each one only when its
 * timestamp is present.
 */
package run.flare.dash.app.ui.common.dialog.RequestApproveTimeSheetListDialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import run.flare.dash.R
import run.flare.dash.app.data.model.Approval
import run.flare.dash.app.ext.toTimeString

class RequestApproveTimeSheetListDialogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each assignment replaces the whole list and calls notifyDataSetChanged, so every visible row
     * is rebound, even if only one approval changed.
     */
    var items: List<Approval> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * If a callback is still null when its button is tapped, the tap does nothing.
     */
    var onClickCheckInTimeDelete: ((Approval) -> Unit)? = null
    var onClickCheckInTimeEdit: ((Approval) -> Unit)? = null

    var onClickCheckOutTimeDelete: ((Approval) -> Unit)? = null
    var onClickCheckOutTimeEdit: ((Approval) -> Unit)? = null

    /**
     * No fields are cached, so each bind looks up its views with findViewById.
     */
    class RequestApproveTimeSheetListViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView)


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_request_approve_time_sheet,
            parent,
            false
        )

        return RequestApproveTimeSheetListViewHolder(
            view,
        )
    }


    /**
     * Holders of any other type are left unbound, but onCreateViewHolder only ever creates this
     * type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RequestApproveTimeSheetListViewHolder) {
            val context = holder.itemView.context
            val approval = items[position]


            // Both sections are reset to GONE because holders are reused, and a section shown for
            // an earlier approval would otherwise stay visible for one without that timestamp.
            holder.itemView.findViewById<ConstraintLayout>(R.id.item_request_approve_in_time_layout).visibility =
                View.GONE

            holder.itemView.findViewById<ConstraintLayout>(R.id.item_request_approve_out_time_layout).visibility =
                View.GONE




            // Example: started_at set and finished_at null shows only the check-in section.
            if (approval.started_at != null) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.item_request_approve_in_time_layout).visibility =
                    View.VISIBLE

                holder.itemView.findViewById<TextView>(R.id.item_request_approve_in_time_text_view).text =
                    "CHECK IN : ${approval.started_at.toTimeString()}"
                holder.itemView.findViewById<TextView>(R.id.item_request_approve_in_time_approve_reason_text_view).text =
                    approval.startApprovalReason?.name.toString()

                holder.itemView.findViewById<TextView>(R.id.item_request_approve_in_time_detail_text_view).text =
                    approval.startApprovalReasonDetail.toString()

                // Listeners are set again on every bind so that each one captures the approval now
                // at this position, not the one a reused holder showed before.
                holder.itemView.findViewById<Button>(R.id.item_request_approve_in_time_edit_button).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            onClickCheckInTimeEdit?.invoke(approval)
                        }
                    }
                )


                holder.itemView.findViewById<Button>(R.id.item_request_approve_in_time_delete_button).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            onClickCheckInTimeDelete?.invoke(approval)
                        }
                    }
                )
            }




            // This mirrors the check-in branch using the finish fields and the out-time views, so
            // changes to one branch need matching changes in the other.
            if (approval.finished_at != null) {
                holder.itemView.findViewById<ConstraintLayout>(R.id.item_request_approve_out_time_layout).visibility =
                    View.VISIBLE

                holder.itemView.findViewById<TextView>(R.id.item_request_approve_out_time_text_view).text =
                    "CHECK OUT : ${approval.finished_at.toTimeString()}"

                holder.itemView.findViewById<TextView>(R.id.item_request_approve_out_time_approve_reason_text_view).text =
                    approval.finishApprovalReason?.name.toString()

                holder.itemView.findViewById<TextView>(R.id.item_request_approve_out_time_detail_text_view).text =
                    approval.finishApprovalReasonDetail.toString()

                holder.itemView.findViewById<Button>(R.id.item_request_approve_out_time_edit_button).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            onClickCheckOutTimeEdit?.invoke(approval)
                        }
                    }
                )


                holder.itemView.findViewById<Button>(R.id.item_request_approve_out_time_delete_button).setOnClickListener(
                    object : View.OnClickListener {
                        override fun onClick(v: View) {
                            onClickCheckOutTimeDelete?.invoke(approval)
                        }
                    }
                )

            }


        }
    }

    /**
     * The count comes from the current items list, so it stays in step with the setter's
     * notifyDataSetChanged.
     */
    override fun getItemCount(): Int {
        return items.size
    }


}
