/*
 * Carries a leave type between Android components by flattening it into a Parcel and rebuilding it
 * through CREATOR, which must read the fields in exactly the order writeToParcel writes them.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class LeaveType(
    val id: Int?,
    val order: Int,
    val name: String,
    val salary_type: SalaryType,
    val unit_type: UnitType
): Parcelable {
    companion object CREATOR : Parcelable.Creator<LeaveType> {
        override fun createFromParcel(parcel: Parcel): LeaveType {
            return LeaveType(
                if (parcel.readInt() != 0)
                    parcel.readInt() else null,
                parcel.readInt(),
                parcel.readString()!!,
                SalaryType.valueOf(parcel.readString()!!),
                UnitType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<LeaveType?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The block runs writeInt(1) before the outer writeInt, so a present id of 7 is written as
        // 1 then 7, and a null id as a single 0; createFromParcel reads the flag first to match.
        parcel.writeInt(if (id != null) {
            parcel.writeInt(1)
            id
        } else 0)
        parcel.writeInt(order)
        parcel.writeString(name)
        parcel.writeString(salary_type.name)
        parcel.writeString(unit_type.name)
    }
}
