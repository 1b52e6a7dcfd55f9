// Stand-in for com.google.android.gms.location.ActivityRecognitionClient (Google Play services
// location, artifact play-services-location). Why: activity recognition is done by the Google Play
// services app on a phone, which is not here (and from version 21 the client is an interface, while
// the app constructs it). requestActivityUpdates remembers the PendingIntent (for the process) and
// removeActivityUpdates forgets it; both return tasks that have already succeeded. No detector runs
// on the device here: results come from deliver(result), which sends every remembered PendingIntent
// with the result as the ActivityRecognitionResult.EXTRA_RESULT extra, the way the real service
// sends its results; DetectedActivitiesIntentService then reads them. The members the app calls are
// the constructor, requestActivityUpdates and removeActivityUpdates; deliver is this stand-in's feed
// for tests and runs.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ActivityRecognitionClient(context: Context) {

    private val context: Context = context.applicationContext ?: context

    /** Remembers [callbackIntent]; asking again with an equal one replaces the interval. */
    fun requestActivityUpdates(detectionIntervalMillis: Long, callbackIntent: PendingIntent): Task<Void> {
        if (detectionIntervalMillis < 0) {
            return Tasks.forException(IllegalArgumentException("Negative interval: $detectionIntervalMillis"))
        }
        synchronized(registrations) { registrations[callbackIntent] = detectionIntervalMillis }
        return Tasks.forResult(null)
    }

    /** Forgets [callbackIntent] (or an equal PendingIntent); it receives no more results. */
    fun removeActivityUpdates(callbackIntent: PendingIntent): Task<Void> {
        synchronized(registrations) { registrations.remove(callbackIntent) }
        return Tasks.forResult(null)
    }

    /**
     * Sends [result] to every PendingIntent registered by requestActivityUpdates and not removed
     * since; one that was cancelled is forgotten. Returns how many were sent.
     */
    fun deliver(result: ActivityRecognitionResult): Int {
        val targets = synchronized(registrations) { registrations.keys.toList() }
        var sent = 0
        for (target in targets) {
            try {
                target.send(context, 0, Intent().putExtra(ActivityRecognitionResult.EXTRA_RESULT, result))
                sent++
            } catch (e: PendingIntent.CanceledException) {
                synchronized(registrations) { registrations.remove(target) }
            }
        }
        return sent
    }

    private companion object {
        /** Registered PendingIntents with their detection intervals, across clients. */
        val registrations = LinkedHashMap<PendingIntent, Long>()
    }
}
