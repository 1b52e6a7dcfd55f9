/*
 * Defines the record operations: listing records over a date range, fetching single or incomplete
 * records, creating, updating and deleting time sheets, editing custom fields, and summarising a
 * period.
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single

import java.util.Date

import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.RecordSummary

interface RecordRepository {
    fun getRecordList(fromDateString: String, toDateString: String): Single<List<Record>>
    fun getMinorRecordList(fromDateString: String, toDateString: String): Single<List<Record>>
    fun getRecord(recordId: Int): Single<Record>
    fun getIncompleteRecord(): Single<List<Record>>
    /**
     * Start and finish times are nullable Longs, so a time sheet can be submitted with either end
     * left out.
     */
    fun createRecordTimeSheet(dateKey: String, startedAt: Long?, finishedAt: Long?, passCode: String): Single<Record>
    fun updateRecordTimeSheet(recordId: Int, startedAt: Long?, finishedAt: Long?, passCode: String): Single<Record>
    fun deleteRecordTimeSheet(recordId: Int): Single<Boolean>
    fun updateRecordCustomField(recordId: Int, customFieldPropertyList: List<CustomFieldProperty>): Single<Record>
    fun getRecordSummary(from: Date, to: Date): Single<RecordSummary>

}
