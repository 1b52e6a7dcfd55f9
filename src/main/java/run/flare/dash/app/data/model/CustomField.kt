/*
 * Parcels an optional enabled flag together with an optional list of component wrappers. Each of
 * the two values starts with a presence marker. The list then stores its size and every wrapper in
 * turn. The creator reads them back in the same order, using ComponentWrapper.CREATOR for each
 * element.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class CustomField(
    val isEnabled: Boolean?,
    val componentWrappers: List<ComponentWrapper>?
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (isEnabled != null) { parcel.writeInt(1); parcel.writeInt(if (isEnabled) 1 else 0) } else parcel.writeInt(0)
        if (componentWrappers != null) {
            // An empty list still writes marker 1 and size 0, so it comes back as an empty list
            // rather than as null.
            parcel.writeInt(1); parcel.writeInt(componentWrappers.size)
            componentWrappers.forEach { it.writeToParcel(parcel, 0) }
        } else parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CustomField> {
        override fun createFromParcel(parcel: Parcel): CustomField {
            // Marker 0 reads no second int and gives null; ints 1 then 0 give false.
            val isEnabled = if (parcel.readInt() != 0) parcel.readInt() != 0 else null
            val componentWrappers = if (parcel.readInt() != 0) {
                val size = parcel.readInt()
                val list = ArrayList<ComponentWrapper>(size)
                repeat(size) { list.add(ComponentWrapper.CREATOR.createFromParcel(parcel)) }
                list
            } else null
            return CustomField(isEnabled, componentWrappers)
        }

        override fun newArray(size: Int) = arrayOfNulls<CustomField>(size)
    }
}
