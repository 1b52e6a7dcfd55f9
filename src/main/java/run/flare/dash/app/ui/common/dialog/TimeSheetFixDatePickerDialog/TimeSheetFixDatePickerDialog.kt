/*
 * Lists Record items in a dialog and reports which one the user chose to edit. newInstance puts
 * the records into the arguments bundle, and onCreateView reads them back into the adapter and
 * wires the adapter's onClickEdit to listener.onEdit. The listener is read at click time, so it
 * can be set after show.
 */
package run.flare.dash.app.ui.common.dialog.TimeSheetFixDatePickerDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import run.flare.dash.R
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.ext.checkShowingDialog

class TimeSheetFixDatePickerDialog : DialogFragment() {

    companion object {
        const val TAG = "TimeSheetFixDatePickerDialog"
        const val EXTRA_RECORD_LIST = "EXTRA_RECORD_LIST"

        /**
         * Bundle only takes an ArrayList for parcelable lists, hence the copy. The records travel
         * in the arguments, which the framework keeps when it recreates the dialog.
         */
        internal fun newInstance(records: List<Record>) = TimeSheetFixDatePickerDialog().apply {
            val bundle = Bundle()
            bundle.putParcelableArrayList(EXTRA_RECORD_LIST, ArrayList(records))
            arguments = bundle
        }
    }

    var listener: TimeSheetFixDatePickerDialogListener? = null
    private val timeSheetFixDatePickerDialogAdapter = TimeSheetFixDatePickerDialogAdapter()

    override fun show(manager: FragmentManager, tag: String?) {
        // Returns without showing when checkShowingDialog reports true for this manager and tag.
        if (checkShowingDialog(manager, tag)) return
        super.show(manager, tag)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View =
            inflater.inflate(R.layout.dialog_time_sheet_fix_date_picker, container, false)

        // recycler view
        val recyclerView =
            view.findViewById<RecyclerView>(R.id.dialog_dialog_time_sheet_fix_date_picker_recycler_view)
                .apply {
                    layoutManager = LinearLayoutManager(context)
                    adapter = timeSheetFixDatePickerDialogAdapter
                }
        timeSheetFixDatePickerDialogAdapter.onClickEdit = {
            listener?.onEdit(it)
        }

        // recycler view data
        arguments?.getParcelableArrayList<Record>(EXTRA_RECORD_LIST)?.toList()?.let {
            timeSheetFixDatePickerDialogAdapter.items = it
        } ?: timeSheetFixDatePickerDialogAdapter.run { items = listOf() }

        return view
    }

    override fun dismiss() {
        // Without a fragment manager the dialog is not attached, so the call returns without
        // dismissing anything.
        if (fragmentManager == null) return
        super.dismiss()
    }
}
