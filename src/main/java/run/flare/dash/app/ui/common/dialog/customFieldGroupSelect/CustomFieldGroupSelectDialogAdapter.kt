/*
 * Renders each CustomFieldGroup as a row with a timing label, a tinted icon and the group name,
 * and hands the tapped group to onClick. setData swaps the whole list and redraws every row.
 * getItemCount follows that list, so an empty list shows nothing.
 */
package run.flare.dash.app.ui.common.dialog.customFieldGroupSelect

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.CustomFieldGroup

class CustomFieldGroupSelectDialogAdapter :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var onClick: ((CustomFieldGroup) -> Unit)? = null
    private var customFieldGroupList: List<CustomFieldGroup> = listOf()

    fun setData(
        customFieldGroupList: List<CustomFieldGroup>
    ) {
        // Keeps the given list reference as it is and redraws all rows.
        this.customFieldGroupList = customFieldGroupList
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_custom_field_group, parent, false
        )
        return CustomFieldGroupSelectViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CustomFieldGroupSelectViewHolder) {
            val customFieldGroup = customFieldGroupList[position]

            holder.itemView.apply {
                val timingTextView: TextView =
                    findViewById(R.id.dialog_custom_field_group_timing_text)
                val iconImageView: ImageView =
                    findViewById(R.id.dialog_custom_field_group_icon_image_view)
                // Both the label and the icon tint come from the group's timing, resolved against
                // the row's context.
                val timingTitleText =
                    customFieldGroup.timing.titleLabel(context)
                val colorInt = customFieldGroup.timing.color(context)
                timingTextView.text = timingTitleText
                iconImageView.setColorFilter(colorInt)
                val nameTextView: TextView = findViewById(R.id.dialog_custom_field_group_text)
                nameTextView.text = customFieldGroup.name

                val rootView: ConstraintLayout = findViewById(R.id.dialog_custom_field_group_root_view)
                // The whole root view is the tap target. onClick is read at tap time and receives
                // the group bound to this row.
                rootView.setOnClickListener {
                    onClick?.invoke(customFieldGroup)
                }
            }
        }
    }

    override fun getItemCount() = customFieldGroupList.size

    class CustomFieldGroupSelectViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
