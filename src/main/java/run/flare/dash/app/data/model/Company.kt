/*
 * Parcels a company record made of an optional id, a nullable name and two flags, and rebuilds it
 * from the same slot order. Because the id is a nullable Int, it is preceded by a presence marker.
 * Both flags are stored as ints, 1 or 0.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class Company(
    val id: Int?,
    val name: String?,
    val privateUse: Boolean,
    val isManagementCompany: Boolean
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Presence marker followed by the value; a lone 0 when absent
        if (id != null) {
            parcel.writeInt(1)
            parcel.writeInt(id)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(name)
        parcel.writeInt(if (privateUse) 1 else 0)
        parcel.writeInt(if (isManagementCompany) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Company> {
        override fun createFromParcel(parcel: Parcel): Company {
            // Arguments are evaluated left to right, so reads consume the parcel in write order;
            // e.g. ints 1 and 42 give id 42, while a lone 0 gives a null id and the next slot is
            // the name.
            return Company(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Company?> {
            return arrayOfNulls(size)
        }
    }
}
