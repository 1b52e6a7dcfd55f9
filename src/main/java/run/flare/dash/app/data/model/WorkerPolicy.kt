/*
 * Pairs a distance-source setting with a GPS-tracking setting and parcels them as two enum-name
 * strings, with the distance source first. createFromParcel reads them back in that same order,
 * and Worker embeds this layout inline inside its own parcel.
 */
package run.flare.dash.app.data.model

import android.os.Parcel
import android.os.Parcelable

data class WorkerPolicy(
    val workerPolicyDistanceSourceType: WorkerPolicyDistanceSourceType,
    val workerPolicyGpsTrackingType: WorkerPolicyGpsTrackingType,
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(workerPolicyDistanceSourceType.name)
        parcel.writeString(workerPolicyGpsTrackingType.name)
    }

    companion object CREATOR : Parcelable.Creator<WorkerPolicy> {
        /**
         * A null string makes !! throw, and an unknown name makes valueOf throw.
         */
        override fun createFromParcel(parcel: Parcel): WorkerPolicy = WorkerPolicy(
            WorkerPolicyDistanceSourceType.valueOf(parcel.readString()!!),
            WorkerPolicyGpsTrackingType.valueOf(parcel.readString()!!),
        )

        override fun newArray(size: Int): Array<WorkerPolicy?> = arrayOfNulls(size)
    }
}
