/*
 * Represents an odometer reading tied to a timesheet and parcels it field by field; Record embeds
 * this layout in its own parcel by calling this CREATOR.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Odometer(
    var id: Int,
    var timeSheetId: Int,
    var type: OdometerStatusType,
    var distance: Int,
    var actionedAt: Date?
): Parcelable {
    companion object CREATOR: Parcelable.Creator<Odometer> {
        override fun createFromParcel(parcel: Parcel): Odometer {
            return Odometer(
                parcel.readInt(),
                parcel.readInt(),
                OdometerStatusType.valueOf(parcel.readString()!!),
                parcel.readInt(),
                parcel.readSerializable() as Date?
            )
        }

        override fun newArray(size: Int): Array<Odometer?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(timeSheetId)
        // The type is written by enum constant name, not rawValue, and read back with valueOf,
        // which throws if the name is unknown.
        parcel.writeString(type.name)
        parcel.writeInt(distance)
        // A null actionedAt is written as a serializable null and comes back as null through the
        // Date? cast.
        parcel.writeSerializable(actionedAt)
    }
}
