/*
 * Carries a time range, a date range, working hours, overtime and distance as an immutable value
 * that Android can pass through a Parcel. The secondary constructor reads fields in exactly the
 * order writeToParcel writes them, and CREATOR hands that constructor to the framework.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class RecordSummary(
    val timeFrom: Double,
    val timeTo: Double,
    val dateFrom: String,
    val dateTo: String,
    val workingHours: Double,
    val overTimes: Double,
    val distance: Double
) : Parcelable {
    /**
     * Both date strings must be non-null in the parcel; otherwise the !! throws
     * NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(timeFrom)
        parcel.writeDouble(timeTo)
        parcel.writeString(dateFrom)
        parcel.writeString(dateTo)
        parcel.writeDouble(workingHours)
        parcel.writeDouble(overTimes)
        parcel.writeDouble(distance)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecordSummary> {
        override fun createFromParcel(parcel: Parcel): RecordSummary {
            return RecordSummary(parcel)
        }

        override fun newArray(size: Int): Array<RecordSummary?> {
            return arrayOfNulls(size)
        }
    }
}
