/*
 * Represents one dated timesheet entry, with an optional id, approver, start and end times,
 * distance and distance source, as a Parcelable. Every nullable field except the two Dates is
 * preceded by an int flag, 1 when a value follows and 0 when it is absent. The Parcel constructor
 * reads those flags in the same sequence that writeToParcel emits them.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

data class Timesheet (
    val id: Int?,
    val date: String,
    val approver: Approver?,
    val started_at: Date?,
    val finished_at: Date?,
    val working_hours: Double,
    val over_times: Double,
    val distance: Double?,
    val distanceSorce: WorkerPolicyDistanceSourceType?
) : Parcelable {
    /**
     * Each flag read decides whether the next value is read at all: for id 5 the parcel holds 1
     * then 5, and for a null id it holds only 0.
     */
    constructor(parcel: Parcel) : this(
        if(parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString()!!,
        if(parcel.readInt() != 0) Approver.CREATOR.createFromParcel(parcel)   else null,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        parcel.readDouble(),
        parcel.readDouble(),
        if(parcel.readInt() != 0) parcel.readDouble()   else null,
        if(parcel.readInt() != 0) WorkerPolicyDistanceSourceType.valueOf(parcel.readString()!!)  else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if(id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }

        parcel.writeString(date)

        if(approver != null) {
            parcel.writeInt(1)
            approver.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }

        // The Dates rely on Parcel's serializable handling, which carries null without a separate
        // flag.
        parcel.writeSerializable(started_at)
        parcel.writeSerializable(finished_at)
        parcel.writeDouble(working_hours)
        parcel.writeDouble(over_times)

        if(distance != null) {
            parcel.writeInt(1)
            parcel.writeDouble(distance)
        } else {
            parcel.writeInt(0)
        }

        if(distanceSorce != null) {
            parcel.writeInt(1)
            // The enum is stored by name, so the reader's valueOf throws IllegalArgumentException
            // for any name the enum does not have.
            parcel.writeString(distanceSorce.name)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Timesheet> {
        override fun createFromParcel(parcel: Parcel): Timesheet {
            return Timesheet(parcel)
        }

        override fun newArray(size: Int): Array<Timesheet?> {
            return arrayOfNulls(size)
        }
    }
}
