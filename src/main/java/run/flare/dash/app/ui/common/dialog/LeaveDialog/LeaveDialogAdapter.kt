/*
 * Binds each leave type to a row with a name and a checkbox, and keeps a single selection. Tapping
 * a row stores its type in selectedLeaveType and rebinds every row, so only rows that match it
 * show checked. The hosting dialog reads selectedLeaveType when OK is pressed.
 */
package run.flare.dash.app.ui.common.dialog.LeaveDialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.LeaveType

class LeaveDialogAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var leaveTypeList: List<LeaveType> = emptyList()
    /**
     * LeaveDialog reads this on OK; null means nothing has been chosen yet.
     */
    var selectedLeaveType: LeaveType? = null

    fun setData(selectedLeaveType: LeaveType?, leaveTypeList: List<LeaveType> ) {
        this.leaveTypeList = leaveTypeList
        this.selectedLeaveType = selectedLeaveType
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.item_leave_checkbox, parent, false)
        return LeaveDialogViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is LeaveDialogViewHolder) {
            val leaveType = leaveTypeList[position]
            holder.itemView.findViewById<TextView>(R.id.dialog_leave_text_view).text = leaveType.name
            // The checkbox ignores taps itself, so every selection change goes through the row
            // click below.
            holder.itemView.findViewById<CheckBox>(R.id.dialog_leave_check_box).isClickable = false
            holder.itemView.findViewById<CheckBox>(R.id.dialog_leave_check_box).isChecked = getLeaveCheckBoxValue(leaveType)

            holder.itemView.findViewById<ConstraintLayout>(R.id.dialog_leave_root_view).setOnClickListener {
                selectedLeaveType = leaveType
                // A full refresh is needed so the row that was checked before is rebound and
                // unchecked.
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return leaveTypeList.size
    }

    private fun getLeaveCheckBoxValue(leaveType: LeaveType): Boolean {
        // Rows match by name, not identity, so two types with the same name both show checked, and
        // a null selection checks none.
        return selectedLeaveType?.name == leaveType.name
    }

    class LeaveDialogViewHolder(itemView: View): RecyclerView.ViewHolder(itemView)
}
