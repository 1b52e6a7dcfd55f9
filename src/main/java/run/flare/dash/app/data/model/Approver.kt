/*
 * Holds an approver with an optional id and names. It is parcelled as a presence flag, then the id
 * if present, then first and last name. The Parcel constructor reads them in that order.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Approver (val id: Int?,
                     val firstName: String?,
                     val lastName: String?): Parcelable {

    /**
     * The first readInt is the flag. The id is read only when the flag is non-zero.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() != 0) parcel.readInt() else null,
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        id?.let {
            parcel.writeInt(1)
            parcel.writeInt(it)
        } ?: kotlin.run {
            parcel.writeInt(0)
        }
        parcel.writeString(firstName)
        parcel.writeString(lastName)
    }

    /**
     * Null parts are interpolated as the text "null". For example, firstName "A" and lastName null
     * give "A null".
     */
    fun fullName() = "${firstName} ${lastName}"

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Approver> {
        override fun createFromParcel(parcel: Parcel): Approver {
            return Approver(parcel)
        }

        override fun newArray(size: Int): Array<Approver?> {
            return arrayOfNulls(size)
        }
    }
}
