package run.flare.dash.app.ui.common.dialog.CustomFiledDialog

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.ComponentWrapper
import run.flare.dash.app.data.model.CustomField
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.ext.checkShowingDialog

/**
 * Fills in a custom field one component at a time, in the order of the components: a component's
 * title, its checkbox properties as a list (single or multiple selection, handled by the adapter)
 * and its text property as an input. OK moves on to the next component; on the last one the
 * listener gets every property entered and the dialog dismisses itself.
 */
class CustomFiledDialog : DialogFragment() {
    override fun show(manager: FragmentManager, tag: String?) {
        if (!checkShowingDialog(this, manager, tag)) {
            super.show(manager, tag)
        }
    }

    companion object {
        const val TAG = "CustomFiledDialog"

        val KEY_CUSTOM_FIELD = "KEY_CUSTOM_FIELD"

        /**
         * A null custom field has no components: OK then reports an empty list.
         */
        internal fun newInstance(customField: CustomField?): CustomFiledDialog {
            val dialog = CustomFiledDialog()
            val args = Bundle()
            args.putParcelable(KEY_CUSTOM_FIELD, customField)
            dialog.arguments = args
            return dialog
        }
    }

    var listener: CustomFiledDialogListener? = null

    private val customFieldDialogAdapter = CustomFieldDialogAdapter()

    /**
     * Enabled components in display order. Their properties are edited in place.
     */
    private var componentWrappers: List<ComponentWrapper> = emptyList()
    private var currentIndex = 0

    /**
     * Properties of the components already confirmed, in order.
     */
    private val customFieldPropertyList = mutableListOf<CustomFieldProperty>()

    private var titleTextView: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var editText: EditText? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val customField: CustomField? = arguments?.getParcelable(KEY_CUSTOM_FIELD)
        // A component without an order goes after the ordered ones; a disabled one is skipped.
        componentWrappers = customField?.componentWrappers
            ?.filter { it.isEnable != false }
            ?.sortedBy { it.order ?: Int.MAX_VALUE }
            ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_custom_field, container, false)

        titleTextView = rootView.findViewById(R.id.dialog_custom_field_title_text_view)

        val recyclerView = rootView.findViewById<RecyclerView>(R.id.dialog_custom_field_recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = customFieldDialogAdapter
        this.recyclerView = recyclerView

        editText = rootView.findViewById(R.id.dialog_custom_field_edit_text)

        val okButton = rootView.findViewById<Button>(R.id.dialog_custom_field_ok_button)
        okButton.setOnClickListener { confirmCurrentComponent() }

        showComponent(currentIndex)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        titleTextView = null
        recyclerView = null
        editText = null
    }

    private fun showComponent(index: Int) {
        val componentWrapper = componentWrappers.getOrNull(index)

        titleTextView?.text = componentWrapper?.title ?: ""

        // setData with null empties the list.
        customFieldDialogAdapter.setData(componentWrapper?.getCheckbox_component())
        customFieldDialogAdapter.textComponent = componentWrapper?.getText_component()
        recyclerView?.visibility = if (componentWrapper?.isCheckboxComponent() == true) View.VISIBLE else View.GONE

        val textComponent = componentWrapper?.getText_component()
        editText?.apply {
            if (textComponent != null) {
                visibility = View.VISIBLE
                hint = textComponent.property.label
                setText(textComponent.property.text_value ?: "")
            } else {
                visibility = View.GONE
                setText("")
            }
        }
    }

    private fun confirmCurrentComponent() {
        val textComponent = customFieldDialogAdapter.textComponent
        if (textComponent != null) {
            val text = editText?.text?.toString() ?: ""
            // A required text left blank keeps the dialog on this component.
            if (textComponent.required && text.isBlank()) {
                AlertDialog.Builder(requireContext())
                    .setMessage(R.string.custom_field_dialog_please_input)
                    .setPositiveButton(getString(R.string.ok)) { _, _ ->
                    }
                    .show()
                return
            }
            textComponent.property.text_value = text
        }

        // The adapter reuses its list for the next component, so the properties are copied out.
        customFieldPropertyList.addAll(customFieldDialogAdapter.checkboxComponentPropertyList)
        textComponent?.let { customFieldPropertyList.add(it.property) }

        currentIndex++
        if (currentIndex < componentWrappers.size) {
            showComponent(currentIndex)
        } else {
            listener?.finish(customFieldPropertyList.toList())
            // The callers' listeners do not dismiss this dialog.
            dismiss()
        }
    }
}
