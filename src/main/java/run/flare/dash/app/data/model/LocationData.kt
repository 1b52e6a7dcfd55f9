/*
 * Holds one location fix, made of coordinates, speed and a timestamp, and parcels it as three
 * doubles followed by a long.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class LocationData(
    var longitude: Double,
    var latitude: Double,
    var speed: Double,
    var time: Long
): Parcelable {
    companion object CREATOR : Parcelable.Creator<LocationData> {
        override fun createFromParcel(parcel: Parcel): LocationData {
            return LocationData(
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readLong()
            )
        }

        override fun newArray(size: Int): Array<LocationData?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The write order is longitude, latitude, speed, time, and createFromParcel passes its
        // reads positionally to the constructor, so both sides must change together.
        dest.writeDouble(longitude)
        dest.writeDouble(latitude)
        dest.writeDouble(speed)
        dest.writeLong(time)
    }
}
