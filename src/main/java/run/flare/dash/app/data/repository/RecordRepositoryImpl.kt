/*
 * Implements RecordRepository by calling the record endpoints from ApiClient.recordApi() and
 * turning each response's data into domain models with RecordConverter, or TimeSheetConverter for
 * the summary. The class holds no state of its own: every method only builds a request, wraps the
 * API call and maps its result. Each result comes back as an RxJava Single, and API errors reach
 * the caller as errors of that Single. List methods unwrap data.records and convert each element,
 * keeping the server's order. Write methods first pack their arguments into request bodies
 * (TimeSheetData, CustomFieldData).
 */
package run.flare.dash.app.data.repository

import io.reactivex.Single
import java.util.Date
import run.flare.dash.app.data.converter.RecordConverter
import run.flare.dash.app.data.converter.TimeSheetConverter
import run.flare.dash.app.data.model.CustomFieldProperty
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.model.RecordSummary
import run.flare.dash.app.data.remote.ApiClient
import run.flare.dash.app.data.remote.requestData.CustomFieldData
import run.flare.dash.app.data.remote.requestData.CustomFieldPropertyData
import run.flare.dash.app.data.remote.requestData.TimeSheetData
import run.flare.dash.app.ext.toStringDayMonthYearKey

class RecordRepositoryImpl : RecordRepository {

    override fun getRecord(recordId: Int): Single<Record> =
        ApiClient.recordApi()
            .getRecord(recordId)
            .map {
                RecordConverter.toRecord(it.data)
            }

    /**
     * The date strings go to the API unchanged, so callers must already format them;
     * getRecordSummary instead takes Date values and formats them itself.
     */
    override fun getRecordList(fromDateString: String, toDateString: String): Single<List<Record>> {
        return ApiClient.recordApi()
            .getRecords(fromDateString, toDateString)
            .map {
                it.data.records
                    .map { record ->
                        RecordConverter.toRecord(record)
                    }
            }
    }

    /**
     * Same unwrapping as getRecordList, but against the getMinorRecords endpoint.
     */
    override fun getMinorRecordList(fromDateString: String, toDateString: String): Single<List<Record>> =
        ApiClient.recordApi()
            .getMinorRecords(fromDateString, toDateString)
            .map {
                it.data.records
                    .map { record ->
                        RecordConverter.toRecord(record)
                    }
            }

    /**
     * The new time sheet is identified by dateKey rather than a record id, and the server's
     * created record is returned.
     */
    override fun createRecordTimeSheet(dateKey: String, startedAt: Long?, finishedAt: Long?, passCode: String): Single<Record> {
        val data = TimeSheetData(dateKey, startedAt, finishedAt, passCode)
        return ApiClient.recordApi()
            .createRecordTimeSheet(data)
            .map {
                RecordConverter.toRecord(it.data)
            }
    }

    override fun updateRecordTimeSheet(recordId: Int, startedAt: Long?, finishedAt: Long?, passCode: String): Single<Record> {
        // Named arguments leave the date key to TimeSheetData's default, because the record to
        // change is identified by recordId in the call.
        val data = TimeSheetData(started_at = startedAt, finished_at = finishedAt, approval_passcode = passCode)
        return ApiClient.recordApi()
            .updateRecordTimeSheet(recordId, data)
            .map {
                RecordConverter.toRecord(it.data)
            }
    }

    /**
     * The response body is discarded: success always maps to true, and a failure arrives as an
     * error, so false is never emitted.
     */
    override fun deleteRecordTimeSheet(recordId: Int): Single<Boolean> {
        return ApiClient
            .recordApi()
            .deleteRecordTimeSheet(recordId)
            .map { true }
    }

    override fun getIncompleteRecord(): Single<List<Record>> =
        ApiClient.recordApi()
            .getIncompleteRecords()
            .map {
                it.data.records
                    .map { record ->
                        RecordConverter.toRecord(record)
                    }
            }

    /**
     * Each CustomFieldProperty is reduced to its id, checkbox_value and text_value, in the same
     * order as the input list.
     */
    override fun updateRecordCustomField(recordId: Int, customFieldPropertyList: List<CustomFieldProperty>): Single<Record> {
        val customFieldPropertyDataList = customFieldPropertyList
            .map {
                CustomFieldPropertyData(it.id, it.checkbox_value, it.text_value)
            }
        val data = CustomFieldData(customFieldPropertyDataList)
        return ApiClient.recordApi()
            .updateCustomFiled(recordId, data)
            .map {
                RecordConverter.toRecord(it.data)
            }
    }

    /**
     * Both dates are formatted with toStringDayMonthYearKey, and the payload is converted by
     * TimeSheetConverter rather than RecordConverter.
     */
    override fun getRecordSummary(from: Date, to: Date): Single<RecordSummary> =
        ApiClient
            .recordApi()
            .getRecordSummary(from.toStringDayMonthYearKey(), to.toStringDayMonthYearKey())
            .map { TimeSheetConverter.toTimeSheetSummary(it.data) }
}
