/*
 * Holds an id and name pair for an approval reason, parcelled as an int followed by a string.
 * Approval writes it inline after its own presence flag, then reads it back through the Parcel
 * constructor.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class ApprovalReasonType(val id: Int, val name: String) : Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApprovalReasonType> {
        override fun createFromParcel(parcel: Parcel): ApprovalReasonType {
            return ApprovalReasonType(parcel)
        }

        override fun newArray(size: Int): Array<ApprovalReasonType?> {
            return arrayOfNulls(size)
        }
    }
}
