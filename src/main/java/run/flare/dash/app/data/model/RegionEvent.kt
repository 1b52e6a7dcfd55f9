/*
 * Holds one located event, with its timestamp, type, coordinates and speed, in mutable fields, and
 * flattens it to and from a Parcel. writeToParcel and the Parcel constructor must keep the same
 * field order, with longitude before latitude, or the values come back swapped.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class RegionEvent(
    var actioned_at: Long,
    var type: String,
    var longitude: Double,
    var latitude: Double,
    var speed: Double
) : Parcelable {
    /**
     * A null type string in the parcel throws NullPointerException here.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readDouble(),
        parcel.readDouble(),
        parcel.readDouble()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(actioned_at)
        parcel.writeString(type)
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
        parcel.writeDouble(speed)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RegionEvent> {
        override fun createFromParcel(parcel: Parcel): RegionEvent {
            return RegionEvent(parcel)
        }

        override fun newArray(size: Int): Array<RegionEvent?> {
            return arrayOfNulls(size)
        }
    }
}
