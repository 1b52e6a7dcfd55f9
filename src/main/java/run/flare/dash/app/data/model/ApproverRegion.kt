/*
 * Carries a circular region (longitude, latitude, radius and a type string) between Android
 * components by flattening it into a Parcel. createFromParcel reads the three doubles and the
 * string in the order writeToParcel writes them.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class ApproverRegion(
    val longitude: Double,
    val latitude: Double,
    val radius: Double,
    val type: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(longitude)
        parcel.writeDouble(latitude)
        parcel.writeDouble(radius)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ApproverRegion> {
        override fun createFromParcel(parcel: Parcel): ApproverRegion {
            return ApproverRegion(
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ApproverRegion?> {
            return arrayOfNulls(size)
        }
    }
}
