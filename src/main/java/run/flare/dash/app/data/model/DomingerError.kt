/*
 * Describes a failed request by error category, status code, error code and detail, and travels in
 * a Parcel with its fields read back in the order they are written.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class DomingerError(
    val errorType: DomingerErrorType,
    val statusCode: Int,
    val errorCode: String,
    val detail: String): Parcelable {
    constructor(parcel: Parcel) : this(
        DomingerErrorType.valueOf(parcel.readString()!!),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(errorType.name)
        parcel.writeInt(statusCode)
        parcel.writeString(errorCode)
        parcel.writeString(detail)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * With an empty errorCode only detail is returned; otherwise detail "Timeout" with code "E12"
     * gives "Timeout code:E12".
     */
    fun errorMessage(): String {
        if (errorCode.isEmpty()) {
            return detail
        }
        return "$detail code:$errorCode"
    }

    companion object CREATOR : Parcelable.Creator<DomingerError> {
        /**
         * The HTTP Unauthorized status code.
         */
        const val unauthorizedCode = 401

        override fun createFromParcel(parcel: Parcel): DomingerError {
            return DomingerError(parcel)
        }

        override fun newArray(size: Int): Array<DomingerError?> {
            return arrayOfNulls(size)
        }
    }
}
