package run.flare.dash.app.manager

import android.content.Intent

import androidx.core.content.ContextCompat

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import run.flare.dash.app.DomingerApplication
import run.flare.dash.app.data.model.LocationData
import run.flare.dash.app.service.LocationService

import timber.log.Timber

/**
 * Front end for LocationService. The service does the work and talks through its companion
 * subjects; this object starts and stops it and reads one fix from it.
 *
 * Not to be confused with android.location.LocationManager.
 */
object LocationManager {

    /**
     * How long getLocation waits for a fix. A fresh start needs the first fix from the provider.
     */
    private const val GET_LOCATION_TIMEOUT_SECONDS = 10L

    /**
     * How long stopLocation waits for the service to post its cached region events before
     * stopping it anyway.
     */
    private const val FLUSH_TIMEOUT_SECONDS = 10L

    /**
     * Starts LocationService in the foreground. A start while it runs does not restart updates:
     * the service then re-emits its last fix on locationDataPublishSubject.
     */
    fun startGetLocation() {
        val context = DomingerApplication.instance
        ContextCompat.startForegroundService(context, Intent(context, LocationService::class.java))
    }

    /**
     * Stops LocationService after it has posted the region events it still caches. The service
     * answers a request on emitAllLocationPublishSubject with finishEmitAllLocationPublishSubject
     * on success and on error; without an answer in time it is stopped all the same. A service
     * that is not running could not answer, so it is stopped at once.
     */
    fun stopLocation() {
        if (!LocationService.isRunning) {
            stopService()
            return
        }

        // Subscribed before the request is sent, so an answer given at once is not missed.
        LocationService.finishEmitAllLocationPublishSubject
            .firstElement()
            .timeout(FLUSH_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    Timber.d("stopLocation: no flush answer, stopping anyway: $it")
                    stopService()
                },
                onComplete = {
                    stopService()
                },
                onSuccess = {
                    stopService()
                }
            )

        LocationService.emitAllLocationPublishSubject.onNext(true)
    }

    /**
     * Gets one location and calls back on the main thread, with null when none came within the
     * timeout. The service is started if it is not running, and a running service re-emits its
     * cached fix, so the first emission after the start is the answer. A Double.MIN_VALUE
     * coordinate is the service's placeholder for "no fix yet": it is skipped, and a real fix is
     * awaited until the timeout. A service started only for this fix is stopped again, so that it
     * neither tracks a worker who is not working nor looks like the tracking Home starts.
     */
    fun getLocation(callback: (LocationData?) -> Unit) {
        val wasRunning = LocationService.isRunning
        LocationService.locationDataPublishSubject
            .filter { it.latitude != Double.MIN_VALUE && it.longitude != Double.MIN_VALUE }
            .firstElement()
            .timeout(GET_LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { if (!wasRunning) stopService() }
            .subscribeBy(
                onError = {
                    Timber.d("getLocation: no location: $it")
                    callback(null)
                },
                onComplete = {
                    callback(null)
                },
                onSuccess = {
                    callback(it)
                }
            )

        startGetLocation()
    }

    private fun stopService() {
        val context = DomingerApplication.instance
        context.stopService(Intent(context, LocationService::class.java))
    }
}
