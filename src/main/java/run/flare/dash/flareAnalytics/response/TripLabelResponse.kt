/*
 * Carries optional trip labels; every field is nullable, so a missing key reads as null. Parcelize
 * lets the labels travel inside TripResponse.
 */
package run.flare.dash.flareAnalytics.response

import android.os.Parcelable
import com.squareup.moshi.Json
import kotlinx.android.parcel.Parcelize

@Parcelize
data class TripLabelResponse(
        @Json(name = "event_name") val event_name: String?,
        @Json(name = "vehicle") val vehicle: String?,
        @Json(name = "number_of_trials") val number_of_trials: Int?
) : Parcelable
