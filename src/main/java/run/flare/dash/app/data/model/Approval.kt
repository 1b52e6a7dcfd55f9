/*
 * Holds a timesheet approval: start and finish reasons with details, a status, a date and optional
 * times. It is made Parcelable by hand. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order, or every later read shifts. Nullable ids and reasons carry a
 * presence flag. Strings go through writeString, status goes as its enum name, and dates are
 * written as Serializable.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

import java.util.Date

data class Approval(
    val id: Int?,
    val timesheetId: Int?,
    val startApprovalReason: ApprovalReasonType?,
    val startApprovalReasonDetail: String?,
    val finishApprovalReason: ApprovalReasonType?,
    val finishApprovalReasonDetail: String?,
    val status: ApprovalStatus,
    val date: String,
    val started_at: Date?,
    val finished_at: Date?
) : Parcelable {
    /**
     * Each flag read is consumed before its value. For example, id 7 was written as 1 then 7, and
     * a null id as just 0. The status is rebuilt from the name written in writeToParcel.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        if (parcel.readInt() != 0) parcel.readInt() else null, if (parcel.readInt() != 0) ApprovalReasonType(parcel) else null,
        parcel.readString(),
        if (parcel.readInt() != 0) ApprovalReasonType(parcel) else null,
        parcel.readString(),
        ApprovalStatus.valueOf(parcel.readString()!!),
        parcel.readString()!!,
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Nullable ids and reasons are preceded by a presence flag (1 = present, 0 = null)
        id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        timesheetId?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        startApprovalReason?.let {
            parcel.writeInt(1)
            // The reason writes its id and name inline after the flag. ApprovalReasonType(parcel)
            // reads them back in the constructor.
            it.writeToParcel(parcel, 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(startApprovalReasonDetail)
        finishApprovalReason?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(finishApprovalReasonDetail)
        // Writes name, not rawValue, because the constructor restores it with valueOf.
        parcel.writeString(status.name)
        parcel.writeString(date)
        parcel.writeSerializable(started_at)
        parcel.writeSerializable(finished_at)
    }

    /**
     * Zero means the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Approval> {
        override fun createFromParcel(parcel: Parcel): Approval {
            return Approval(parcel)
        }

        override fun newArray(size: Int): Array<Approval?> {
            return arrayOfNulls(size)
        }
    }
}
