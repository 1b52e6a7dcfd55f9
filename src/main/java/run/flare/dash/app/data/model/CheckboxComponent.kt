/*
 * Flattens a list of custom field properties and an optional multiple-selection flag into a Parcel
 * and rebuilds it. The list goes first as a count and then each element, so the reader knows how
 * many to read back.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class CheckboxComponent(
    val properties: List<CustomFieldProperty>,
    val is_multiple: Boolean?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(properties.size)
        // Elements follow one another with no separators, so each one has to read back exactly
        // what it wrote for the next to line up.
        properties.forEach { it.writeToParcel(parcel, 0) }
        if (is_multiple != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (is_multiple) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CheckboxComponent> {
        override fun createFromParcel(parcel: Parcel): CheckboxComponent {
            val size = parcel.readInt()
            val props = ArrayList<CustomFieldProperty>(size)
            for (i in 0 until size) {
                props.add(CustomFieldProperty.CREATOR.createFromParcel(parcel))
            }
            // A marker of 0 reads no second int and yields null; ints 1 then 0 yield false.
            val multiple = parcel.readInt().let { if (it != 0) parcel.readInt() != 0 else null }
            return CheckboxComponent(props, multiple)
        }

        override fun newArray(size: Int): Array<CheckboxComponent?> {
            return arrayOfNulls(size)
        }
    }
}
