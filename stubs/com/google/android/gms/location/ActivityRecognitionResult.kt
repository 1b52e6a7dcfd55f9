// Stand-in for com.google.android.gms.location.ActivityRecognitionResult (Google Play services
// location, artifact play-services-location). Why: activity recognition is done by the Google Play
// services app on a phone, which is not here. A result travels as a Parcelable extra of the intent
// that DetectedActivitiesIntentService reads, under EXTRA_RESULT; the service reads it with
// hasResult / extractResult / probableActivities. A test or run builds one with the constructor and
// either puts it in an Intent itself
//   Intent(context, DetectedActivitiesIntentService::class.java)
//       .putExtra(ActivityRecognitionResult.EXTRA_RESULT, result)
// or hands it to every registered PendingIntent with ActivityRecognitionClient(context).deliver(result).
package com.google.android.gms.location

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable

class ActivityRecognitionResult(
    probableActivities: List<DetectedActivity>,
    /** When the activities were detected: milliseconds since the epoch. */
    val time: Long,
    /** When the activities were detected: milliseconds since boot (SystemClock.elapsedRealtime). */
    val elapsedRealtimeMillis: Long
) : Parcelable {

    /** The activities the device may be in, each with its confidence. */
    val probableActivities: List<DetectedActivity> = probableActivities.toList()

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeTypedList(probableActivities)
        dest.writeLong(time)
        dest.writeLong(elapsedRealtimeMillis)
    }

    override fun toString(): String =
        "ActivityRecognitionResult(probableActivities=$probableActivities, time=$time, " +
            "elapsedRealtimeMillis=$elapsedRealtimeMillis)"

    companion object {
        /** The intent extra that carries the result. */
        const val EXTRA_RESULT = "com.google.android.gms.location.ActivityRecognitionResult"

        /** Whether [intent] carries a result. */
        @JvmStatic
        fun hasResult(intent: Intent?): Boolean = extractResult(intent) != null

        /** The result [intent] carries, or null. */
        @JvmStatic
        fun extractResult(intent: Intent?): ActivityRecognitionResult? {
            if (intent == null || !intent.hasExtra(EXTRA_RESULT)) return null
            // Extras that came through another process unparcel with the framework's class loader,
            // which doesn't know this class.
            intent.setExtrasClassLoader(ActivityRecognitionResult::class.java.classLoader)
            @Suppress("DEPRECATION")
            return intent.getParcelableExtra(EXTRA_RESULT) as? ActivityRecognitionResult
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ActivityRecognitionResult> {
            override fun createFromParcel(source: Parcel): ActivityRecognitionResult {
                val activities = source.createTypedArrayList(DetectedActivity.CREATOR) ?: arrayListOf()
                return ActivityRecognitionResult(activities, source.readLong(), source.readLong())
            }

            override fun newArray(size: Int): Array<ActivityRecognitionResult?> = arrayOfNulls(size)
        }
    }
}
