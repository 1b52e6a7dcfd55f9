/*
 * Holds one custom field property whose fields may all be null, and parcels it by hand. Each
 * nullable Int or Boolean is written as a presence flag of 1 or 0, followed by its value only when
 * present; strings go through writeString, which accepts null. createFromParcel reads the same
 * sequence, so the two must stay in step.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class CustomFieldProperty(
    val id: Int?,
    val label: String?,
    val is_enabled: Boolean?,
    var text_value: String?,
    var checkbox_value: Boolean?
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id != null){
            parcel.writeInt(1)
            parcel.writeInt(id)
        }else{
            parcel.writeInt(0)
        }

        parcel.writeString(label)
        // Example: null writes only 0 and is read back as null, while false writes 1 then 0 and is
        // read back as false.
        if (is_enabled != null){
            parcel.writeInt(1)
            parcel.writeInt(if (is_enabled) 1 else 0)
        }else{
            parcel.writeInt(0)
        }

        parcel.writeString(text_value)

        if (checkbox_value != null){
            parcel.writeInt(1)
            parcel.writeInt(if (checkbox_value!!) 1 else 0)
        }else{
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomFieldProperty> {
        override fun createFromParcel(parcel: Parcel): CustomFieldProperty {
            return CustomFieldProperty(
                if (parcel.readInt() != 0) parcel.readInt() else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                parcel.readString(),
                if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            )
        }

        override fun newArray(size: Int): Array<CustomFieldProperty?> {
            return arrayOfNulls(size)
        }
    }

}
