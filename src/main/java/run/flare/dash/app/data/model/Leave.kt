/*
 * Holds one leave record (optional id, its LeaveType, an optional date string and optional start
 * and finish times) and parcels it. The nested LeaveType is written inline by its own
 * writeToParcel and read back with its CREATOR, so the constructor must mirror writeToParcel step
 * by step.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

data class Leave(
    val id: Int?,
    val leave_type: LeaveType,
    val date: String?,
    val started_at: Date?,
    val finished_at: Date?
): Parcelable {
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        LeaveType.CREATOR.createFromParcel(parcel),
        parcel.readString(),
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A flag of 1 or 0 comes before the id, so null can be told apart from any real Int on
        // read.
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        leave_type.writeToParcel(parcel, 0)
        parcel.writeString(date)
        parcel.writeSerializable(started_at)
        parcel.writeSerializable(finished_at)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Leave> {
        override fun createFromParcel(parcel: Parcel): Leave {
            return Leave(parcel)
        }

        override fun newArray(size: Int): Array<Leave?> {
            return arrayOfNulls(size)
        }
    }
}
