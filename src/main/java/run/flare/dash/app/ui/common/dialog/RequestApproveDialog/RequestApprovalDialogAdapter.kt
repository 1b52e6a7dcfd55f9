/*
 * Shows the approval reason types as single-choice checkbox rows, followed by one free-text row
 * for the reason detail. setData loads the reasons, the current selection and the detail, then
 * redraws every row. getItemViewType picks each row's layout and onBindViewHolder fills it.
 * Tapping a reason row stores it in selectedApproval, saves the typed text from the EditText
 * captured when the text row was bound, and redraws so only the chosen box is checked. Callers
 * read selectedApproval and inputEditText to get the result.
 */
package run.flare.dash.app.ui.common.dialog.RequestApproveDialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import run.flare.dash.R
import run.flare.dash.app.data.model.ApprovalReasonType

internal class RequestApprovalDialogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal enum class RequestApprovalType {
        TEXT,
        CHECKBOX,
    }

    internal class RequestApprovalDialogTextViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    internal class RequestApprovalDialogCheckboxViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Holds the checkbox rows at positions 0 until size, and the text row always sits at position
     * size.
     */
    private var approvalReasonTypeList: List<ApprovalReasonType> = emptyList()
    /**
     * Text written back into the EditText each time the text row is bound; a null detail from
     * setData becomes an empty string.
     */
    private var inputApprovalDetail: String = ""
    var selectedApproval: ApprovalReasonType? = null
    var inputEditText: EditText? = null

    fun setData(
        selectApprovalReasonType: ApprovalReasonType?,
        approvalReasonDetail: String?,
        approvalReasonTypeList: List<ApprovalReasonType>,
    ) {
        this.approvalReasonTypeList = approvalReasonTypeList
        this.selectedApproval = selectApprovalReasonType
        this.inputApprovalDetail = approvalReasonDetail ?: ""

        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // View types are enum ordinals, so the values compared here must match those returned by
        // getItemViewType.
        return if (viewType == RequestApprovalType.TEXT.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_request_approval_text,
                parent,
                false
            )
            RequestApprovalDialogTextViewHolder(
                view
            )
        } else if (viewType == RequestApprovalType.CHECKBOX.ordinal) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_request_approval_checkbox,
                parent,
                false
            )
            RequestApprovalDialogCheckboxViewHolder(
                view
            )
        } else {
            // デフォルトは TEXT のレイアウトにする
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_request_approval_text,
                parent,
                false
            )
            RequestApprovalDialogTextViewHolder(
                view
            )
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is RequestApprovalDialogCheckboxViewHolder) {
            val approvalReasonType = approvalReasonTypeList[position]
            holder.itemView.findViewById<TextView>(R.id.dialog_leave_text_view).text =
                approvalReasonType.name
            // The box does not toggle on its own, so the selection changes only through the root
            // view's listener, which keeps a single choice.
            holder.itemView.findViewById<CheckBox>(R.id.dialog_leave_check_box).isClickable = false
            holder.itemView.findViewById<CheckBox>(R.id.dialog_leave_check_box).isChecked = getLeaveCheckBoxValue(approvalReasonType)
            holder.itemView.findViewById<ConstraintLayout>(R.id.dialog_leave_root_view)
                .setOnClickListener {
                    selectedApproval = approvalReasonType
                    // The typed detail is kept first, since the refresh rebinds the text row.
                    inputEditText?.let { inputApprovalDetail = it.text.toString() }
                    notifyDataSetChanged()
                }
        } else if (holder is RequestApprovalDialogTextViewHolder) {
            holder.itemView.findViewById<EditText>(R.id.request_approval_edit_text)
                .setText(inputApprovalDetail)
            // Keeps the bound EditText so the row listener and callers can read text typed since
            // the last bind.
            inputEditText = holder.itemView.findViewById(R.id.request_approval_edit_text)
        }
    }

    /**
     * チェックボックスのチェックON・OFFの値を返す関数
     * @param approvalReasonType: ApprovalReasonType
     */
    private fun getLeaveCheckBoxValue(approvalReasonType: ApprovalReasonType): Boolean {
        // Rows match by name, not identity, so a selection passed to setData checks the row whose
        // reason has the same name; a null selection checks no row.
        return selectedApproval?.name == approvalReasonType.name
    }

    override fun getItemCount(): Int {
        // The extra item is the text row, so three reasons give four rows: checkboxes at 0 to 2
        // and text at 3.
        return approvalReasonTypeList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With an empty reason list, the only row is the text row at position 0.
        return if (position < approvalReasonTypeList.size) {
            RequestApprovalType.CHECKBOX.ordinal
        } else {
            RequestApprovalType.TEXT.ordinal
        }
    }
}
