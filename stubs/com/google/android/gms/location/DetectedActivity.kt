// Stand-in for com.google.android.gms.location.DetectedActivity (Google Play services location,
// artifact play-services-location). Why: activity recognition is done by the Google Play services
// app on a phone, which is not here; this is the item of the ActivityRecognitionResult stand-in
// beside this file, Parcelable so that it travels in an Intent. Only what the app reads: type,
// confidence and the type constants FlareAnalyticsManager matches; a test builds one with the
// constructor.
package com.google.android.gms.location

import android.os.Parcel
import android.os.Parcelable

class DetectedActivity(
    /** One of the type constants below. */
    val type: Int,
    /** How likely the device is in this activity, 0 to 100. */
    val confidence: Int
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeInt(confidence)
    }

    override fun toString(): String = "DetectedActivity(type=$type, confidence=$confidence)"

    companion object {
        const val IN_VEHICLE = 0
        const val ON_BICYCLE = 1
        const val ON_FOOT = 2
        const val STILL = 3
        const val UNKNOWN = 4
        const val TILTING = 5
        const val WALKING = 7
        const val RUNNING = 8

        @JvmField
        val CREATOR = object : Parcelable.Creator<DetectedActivity> {
            override fun createFromParcel(source: Parcel): DetectedActivity =
                DetectedActivity(source.readInt(), source.readInt())

            override fun newArray(size: Int): Array<DetectedActivity?> = arrayOfNulls(size)
        }
    }
}
