/*
 * Describes a trip with its times kept as epoch milliseconds and exposed as Date through computed
 * getters. Parcelize makes it passable between Android components.
 */
package run.flare.dash.flareAnalytics.response

import android.os.Parcelable
import com.squareup.moshi.Json
import java.util.Date
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TripResponse(
        @Json(name = "id") val id: Int,
        @Json(name = "started_at") val started_at: Long?,
        @Json(name = "finished_at") val finished_at: Long?,
        @Json(name = "distance") val distance: Double?,
        @Json(name = "score") val score: Double?,
        @Json(name = "label") val label: TripLabelResponse?
) : Parcelable {

    /**
     * Built anew on each read. It is null when started_at is null, and a started_at of 0 gives the
     * epoch start.
     */
    val startDate: Date?
        get() = started_at?.let {
            Date(it)
        }

    /**
     * Converts finished_at the same way that startDate converts started_at.
     */
    val finishedDate: Date?
        get() = finished_at?.let {
            Date(it)
        }

}
