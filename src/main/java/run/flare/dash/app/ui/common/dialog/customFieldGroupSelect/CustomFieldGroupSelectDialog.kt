/*
 * Shows CustomFieldGroup entries in a dialog and reports the one the user taps. newInstance stores
 * the groups in the arguments bundle. onCreate loads them into the adapter and links its onClick
 * to listener.clickSelectCustomFiledGroup, and onCreateView only attaches that already-filled
 * adapter to the RecyclerView. Since onCreate runs before onCreateView, the list holds its data by
 * the time it is first drawn.
 */
package run.flare.dash.app.ui.common.dialog.customFieldGroupSelect

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.CompositeDisposable
import run.flare.dash.R
import run.flare.dash.app.data.model.CustomFieldGroup
import run.flare.dash.app.ext.checkShowingDialog

class CustomFieldGroupSelectDialog : DialogFragment() {

    companion object {
        const val TAG = "CustomFieldGroupSelectDialog"
        val KEY_CUSTOM_FIELD_GROUP = "KEY_CUSTOM_FIELD_GROUP"

        internal fun newInstance(customFieldGroups: List<CustomFieldGroup>) =
            CustomFieldGroupSelectDialog().apply {
                arguments = Bundle().apply {
                    putParcelableArrayList(
                        KEY_CUSTOM_FIELD_GROUP,
                        ArrayList(customFieldGroups)
                    )
                }
            }
    }

    private val customFieldGroupSelectDialogAdapter = CustomFieldGroupSelectDialogAdapter()
    protected val disposables = CompositeDisposable()
    var listener: CustomFieldGroupSelectDialogListener? = null

    override fun show(manager: FragmentManager, tag: String?) {
        // Returns without showing when checkShowingDialog reports true for this manager and tag.
        if (checkShowingDialog(manager, tag)) return
        super.show(manager, tag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.getParcelableArrayList<CustomFieldGroup>(KEY_CUSTOM_FIELD_GROUP)?.toList()
            ?.let {
                customFieldGroupSelectDialogAdapter.setData(it)
            } ?: customFieldGroupSelectDialogAdapter.setData(listOf())
        // The listener is read on each click, so setting it after show still routes taps; while it
        // is null, taps do nothing.
        customFieldGroupSelectDialogAdapter.onClick = { listener?.clickSelectCustomFiledGroup(it) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(
            R.layout.dialog_custom_field_group_select, container, false
        )

        // recycler view
        val recyclerView =
            view.findViewById<RecyclerView>(R.id.dialog_custom_field_group_select_recycler_view)
                .apply {
                    layoutManager = LinearLayoutManager(context)
                    adapter = customFieldGroupSelectDialogAdapter
                }

        return view
    }
}
