/*
 * Wraps a CustomFieldProperty with a required flag and parcels it by writing the property's own
 * parcel data before the flag.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class TextComponent(
    val property: CustomFieldProperty,
    val required: Boolean
) : Parcelable {
    /**
     * The property is read through its CREATOR first, so it must consume exactly what its
     * writeToParcel wrote before the flag int.
     */
    constructor(parcel: Parcel) : this(
        CustomFieldProperty.CREATOR.createFromParcel(parcel),
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        property.writeToParcel(parcel, 0)
        // A boolean travels as 1 or 0, and any nonzero int reads back as true.
        parcel.writeInt(if (required) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<TextComponent> {
        override fun createFromParcel(parcel: Parcel): TextComponent {
            return TextComponent(parcel)
        }

        override fun newArray(size: Int): Array<TextComponent?> {
            return arrayOfNulls(size)
        }
    }
}
