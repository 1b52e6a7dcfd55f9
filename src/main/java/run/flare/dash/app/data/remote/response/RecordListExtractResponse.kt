/*
 * Unwraps a JSON object whose "records" key holds a list of records.
 */
package run.flare.dash.app.data.remote.response

import com.squareup.moshi.Json

data class RecordListExtractResponse(
        @Json(name = "records")
        val records: List<RecordResponse>
)
