/*
 * Carries one custom field group (its id, name, order, check-in or check-out timing and a single
 * nested CustomField) and flattens it into a Parcel and back. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them, so the two must change together.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class CustomFieldGroup(val id: Int,
                            val name: String,
                            val order: Int,
                            val timing: CustomFieldGroupType,
                            val custom_field: CustomField): Parcelable {
    /**
     * A timing name that matches no enum constant makes valueOf throw, and the nested CustomField
     * is read inline from the current parcel position.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readInt(),
        CustomFieldGroupType.valueOf(parcel.readString()!!),
        CustomField.CREATOR.createFromParcel(parcel)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeInt(order)
        parcel.writeString(timing.name)
        custom_field.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CustomFieldGroup> {
        override fun createFromParcel(parcel: Parcel): CustomFieldGroup {
            return CustomFieldGroup(parcel)
        }

        override fun newArray(size: Int): Array<CustomFieldGroup?> {
            return arrayOfNulls(size)
        }
    }

}
