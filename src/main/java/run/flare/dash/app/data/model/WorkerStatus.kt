/*
 * Pairs a status type with an optional Record and parcels them as the type's enum name, then a
 * presence flag, then the record only when the flag is 1. createFromParcel treats any nonzero flag
 * as present.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class WorkerStatus(
    val type: WorkerStatusType,
    val record: Record?
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type.name)
        // A leading 1/0 marks whether a record follows
        if (record != null) {
            parcel.writeInt(1)
            record.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    companion object CREATOR : Parcelable.Creator<WorkerStatus> {
        override fun createFromParcel(parcel: Parcel): WorkerStatus = WorkerStatus(
            WorkerStatusType.valueOf(parcel.readString()!!),
            if (parcel.readInt() != 0) Record.createFromParcel(parcel) else null
        )

        override fun newArray(size: Int): Array<WorkerStatus?> = arrayOfNulls(size)
    }
}
