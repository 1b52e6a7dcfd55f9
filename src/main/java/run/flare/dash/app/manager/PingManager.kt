package run.flare.dash.app.manager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Date

import run.flare.dash.app.data.repository.WorkerRepositoryImpl
import run.flare.dash.app.service.LocationService

import timber.log.Timber

/**
 * Posts a ping to the server at a fixed interval while LocationService runs. LocationService
 * arms the alarm when it is created and cancels it when it is destroyed; each time the alarm
 * fires, AlarmReceiver posts the ping with the last fix the service holds and arms the next one.
 */
object PingManager {

    /**
     * The ping type the alarm posts. The service posts "Screen ON" and "Screen ON Location" for
     * its screen-on pings.
     */
    const val PING_TYPE = "Ping"

    /**
     * Time between two alarm pings. In Doze the system may deliver an allow-while-idle alarm
     * later than this.
     */
    const val PING_INTERVAL_MILLIS: Long = 5 * 60 * 1000L

    private const val REQUEST_CODE = 7301
    private const val ACTION_PING = "run.flare.dash.action.PING"

    /**
     * When the running LocationService started. Sent with every ping, the screen-on ones
     * included.
     */
    var startLocationServiceDate: Date = Date()

    /**
     * Arms the ping alarm for triggerAtMillis (wall clock). A second call replaces the alarm
     * already armed, since both use the same PendingIntent.
     */
    fun register(context: Context, triggerAtMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            createIntent(context),
            pendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT)
        )
        // From Android 12 exact alarms need the user's consent; without it the alarm is inexact.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        } else {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent)
        }
    }

    /**
     * Cancels the ping alarm. The PendingIntent is cancelled too, so a receiver already running
     * sees it gone and does not arm the next alarm.
     */
    fun unregister(context: Context) {
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            createIntent(context),
            pendingIntentFlags(PendingIntent.FLAG_NO_CREATE)
        ) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    /**
     * True while the alarm is armed, that is from register until unregister. A fired alarm keeps
     * its PendingIntent, so this stays true across a fire.
     */
    private fun isRegistered(context: Context): Boolean {
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            createIntent(context),
            pendingIntentFlags(PendingIntent.FLAG_NO_CREATE)
        ) != null
    }

    private fun createIntent(context: Context): Intent {
        return Intent(context, AlarmReceiver::class.java).setAction(ACTION_PING)
    }

    /**
     * The receiver reads nothing from the intent, so the PendingIntent is immutable (required
     * from Android 12, available from the minimum SDK 23).
     */
    private fun pendingIntentFlags(flags: Int): Int {
        return flags or PendingIntent.FLAG_IMMUTABLE
    }

    /**
     * Receives the ping alarm. Declared in the manifest (.app.manager.PingManager$AlarmReceiver),
     * since the alarm must reach it whether or not anything else of the app is running.
     */
    class AlarmReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // An alarm that fires after unregister (a race with the service stopping) is dropped.
            if (!isRegistered(context)) return

            // The next alarm is armed first, so a failed post does not end the pings.
            register(context, System.currentTimeMillis() + PING_INTERVAL_MILLIS)

            // Keeps the receiver alive until the post has finished. Null when onReceive is called
            // directly rather than through a broadcast.
            val pendingResult: PendingResult? = goAsync()
            try {
                WorkerRepositoryImpl().postPing(
                    PING_TYPE,
                    Date().time,
                    LocationService.longitude,
                    LocationService.latitude,
                    LocationService.speed.toDouble(),
                    startLocationServiceDate
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            Timber.d("ping failed: $it")
                            pendingResult?.finish()
                        },
                        onSuccess = {
                            pendingResult?.finish()
                        }
                    )
            } catch (e: Exception) {
                Timber.d("ping failed: $e")
                pendingResult?.finish()
            }
        }
    }
}
