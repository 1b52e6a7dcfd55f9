/*
 * Holds one ordered, titled custom-field entry that may carry a checkbox component, a text
 * component, both or neither, and parcels it. Each nullable field except the title gets a 1 or 0
 * presence marker, and its value follows only when it is present. The creator reads in the same
 * order, so a change on one side must be matched on the other.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class ComponentWrapper(
    val order: Int?,
    val title: String?,
    val isEnable: Boolean?,
    private val checkbox_component: CheckboxComponent?,
    private val text_component: TextComponent?
) : Parcelable {
    /**
     * The private components are exposed through explicit getters. The two is-methods only test
     * for null, so both can be true at once.
     */
    fun getCheckbox_component(): CheckboxComponent? = checkbox_component
    fun getText_component(): TextComponent? = text_component
    fun isCheckboxComponent(): Boolean = checkbox_component != null
    fun isTextComponent(): Boolean = text_component != null

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (order != null) { parcel.writeInt(1); parcel.writeInt(order) } else parcel.writeInt(0)
        parcel.writeString(title)
        if (isEnable != null) { parcel.writeInt(1); parcel.writeInt(if (isEnable) 1 else 0) } else parcel.writeInt(0)
        // A nested component writes its own fields inline right after its marker, so its layout
        // sits inside this one.
        if (checkbox_component != null) { parcel.writeInt(1); checkbox_component.writeToParcel(parcel, 0) } else parcel.writeInt(0)
        if (text_component != null) { parcel.writeInt(1); text_component.writeToParcel(parcel, 0) } else parcel.writeInt(0)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<ComponentWrapper> {
        /**
         * e.g. a leading int 0 gives a null order, and the next slot read is already the title
         * string.
         */
        override fun createFromParcel(parcel: Parcel) = ComponentWrapper(
            if (parcel.readInt() != 0) parcel.readInt() else null,
            parcel.readString(),
            if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
            if (parcel.readInt() != 0) CheckboxComponent.CREATOR.createFromParcel(parcel) else null,
            if (parcel.readInt() != 0) TextComponent.CREATOR.createFromParcel(parcel) else null
        )
        override fun newArray(size: Int) = arrayOfNulls<ComponentWrapper>(size)
    }
}
