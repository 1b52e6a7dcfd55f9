package run.flare.dash.app.service

import android.app.Service
import android.content.Intent
import android.os.IBinder

import com.google.android.gms.location.ActivityRecognitionResult

import run.flare.hgrx_flare_analytics_app.flareAnalytics.FlareAnalyticsManager

/**
 * Target of the activity-recognition PendingIntent that FlareAnalyticsManager registers with
 * PendingIntent.getService. Each delivery carries an ActivityRecognitionResult, whose probable
 * activities go to FlareAnalyticsManager.sendDetectedActivities.
 *
 * The work is done in onStartCommand, on the main thread, because FlareAnalyticsManager keeps
 * its caches unlocked and fills and flushes them from the main thread only.
 */
class DetectedActivitiesIntentService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Intents without a result (for example a restart with a null intent) are ignored.
        if (intent != null && ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult.extractResult(intent)?.let { result ->
                FlareAnalyticsManager.sendDetectedActivities(ArrayList(result.probableActivities))
            }
        }
        // Each delivery is handled at once, so the service stops after the latest one.
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
