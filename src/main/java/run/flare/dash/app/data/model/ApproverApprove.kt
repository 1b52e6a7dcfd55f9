/*
 * Pairs an approval flag with an optional approver. The boolean is parcelled as 1 or 0. The
 * approver is written as a presence flag followed by its own fields.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class ApproverApprove(val approved: Boolean, val approver: Approver?) :
    Parcelable {
    /**
     * Any non-zero int reads as true. Approver(parcel) then consumes the approver's own id flag,
     * id and two names.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        if (parcel.readInt() != 0) Approver(parcel) else null
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (approved) 1 else 0)
        approver?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApproverApprove> {
        override fun createFromParcel(parcel: Parcel): ApproverApprove {
            return ApproverApprove(parcel)
        }

        override fun newArray(size: Int): Array<ApproverApprove?> {
            return arrayOfNulls(size)
        }
    }
}
