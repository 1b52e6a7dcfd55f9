/*
 * Lists the enabled checkbox properties of one checkbox component and flips a property's value
 * when its row is tapped, honouring the component's single or multiple selection rule. Call
 * setData first; it copies the enabled properties into checkboxComponentPropertyList, which
 * getItemCount and onBindViewHolder read by position. A row tap changes checkbox_value on the
 * shared property objects in place and then redraws every row, so anyone holding those objects
 * sees the new values.
 */
package run.flare.dash.app.ui.common.dialog.CustomFiledDialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.CheckboxComponent
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.TextComponent

class CustomFieldDialogAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var checkboxComponent: CheckboxComponent? = null
    var textComponent: TextComponent? = null

    var checkboxComponentPropertyList: MutableList<CustomFieldProperty> = mutableListOf()

    /**
     * A null component or null properties leaves the list empty; only properties whose is_enabled
     * is exactly true are kept, so a null is_enabled drops the property.
     */
    fun setData(checkboxComponent: CheckboxComponent?) {
        this.checkboxComponent = checkboxComponent
        checkboxComponentPropertyList.clear()
        checkboxComponentPropertyList.addAll(
            checkboxComponent?.properties?.filter { it.is_enabled == true } ?: emptyList()
        )
        textComponent = null
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return CustomFieldDialogCheckboxViewHolder(
            inflater.inflate(
                R.layout.item_custom_field_checkbox,
                parent,
                false
            ),
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is CustomFieldDialogCheckboxViewHolder) {
            val property = checkboxComponentPropertyList[position]
            val textView = holder.itemView.findViewById<TextView>(R.id.dialog_custom_field_text_view)
            textView.text = property.label

            val checkBox = holder.itemView.findViewById<CheckBox>(R.id.dialog_custom_field_check_box)
            checkBox.isChecked = property.checkbox_value ?: false
            // The checkbox ignores direct taps, so every toggle goes through the root view's
            // listener and the selection rule below.
            checkBox.isClickable = false

            val rootView = holder.itemView.findViewById<ConstraintLayout>(R.id.dialog_custom_field_root_view)
            rootView.setOnClickListener {
                val isChecked = checkBox.isChecked
                property.checkbox_value = !isChecked
                updateCheckboxComponentPropertyList(property)
                // A full refresh is needed because in single mode rows other than the tapped one
                // may have been unchecked.
                this.notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return checkboxComponentPropertyList.size
    }

    /**
     * In multiple mode only the tapped property is written. In single mode, with three properties
     * and the second tapped to true, the result is false, true, false; unchecking the only checked
     * one leaves all false.
     */
    internal fun updateCheckboxComponentPropertyList(customFieldProperty: CustomFieldProperty) {
        if (checkboxComponent?.is_multiple == true) {
            val selectedIndex: Int = checkboxComponentPropertyList.indexOf(customFieldProperty)
            checkboxComponentPropertyList[selectedIndex].checkbox_value =
                customFieldProperty.checkbox_value
        } else {
            // Single selection: every other property gets unchecked
            checkboxComponentPropertyList.forEach {
                // Rows are matched by id, not by object identity.
                if (it.id == customFieldProperty.id) {
                    it.checkbox_value = customFieldProperty.checkbox_value
                } else {
                    it.checkbox_value = false
                }
            }
        }
    }

    /**
     * The holder keeps no view references, so views are looked up again on each bind.
     */
    class CustomFieldDialogCheckboxViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
