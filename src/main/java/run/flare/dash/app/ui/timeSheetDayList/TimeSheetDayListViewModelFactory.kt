package run.flare.dash.app.ui.timeSheetDayList

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import java.util.Date

class TimeSheetDayListViewModelFactory (private val timeSheetDate: Date) :
        ViewModelProvider.NewInstanceFactory() {

    /**
     * This always builds a TimeSheetDayListViewModel whatever modelClass asks for, so the cast is
     * unchecked.
     */
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return TimeSheetDayListViewModel(timeSheetDate) as T
    }

}
