/*
 * Supplies the view model provider with a TimeSheetViewModel built from a date key and an optional
 * record. The default no-argument factory cannot pass these values.
 */
package run.flare.dash.app.ui.timeSheetDetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import run.flare.dash.app.data.model.Record

class TimeSheetViewModelFactory (private val dateKey: String, private val record: Record?) :
        ViewModelProvider.NewInstanceFactory() {

    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return TimeSheetViewModel(dateKey, record) as T
    }

}
