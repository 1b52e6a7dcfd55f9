// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (Google Play services
// location, artifact play-services-location). Why: every call of the real client is answered by the
// Google Play services app on a phone, which is not here (and from version 21 the client is an
// interface, while the app constructs it). This one hands location requests on to Android's own
// android.location.LocationManager: requestLocationUpdates asks it for updates from the GPS provider
// (for PRIORITY_HIGH_ACCURACY, else the network provider; whichever of them is enabled, else exists)
// with the request's interval and smallest displacement, and each fix it delivers reaches the
// callback as a LocationResult on the given Looper. Under Robolectric a test feeds fixes through
// ShadowLocationManager. Only what LocationService calls: the constructor, requestLocationUpdates,
// removeLocationUpdates.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FusedLocationProviderClient(context: Context) {

    private val locationManager =
        context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Starts updates for [callback] on [looper] (null: the calling thread's Looper, else the main
     * one). A callback already registered, through this client or another, is moved to this
     * request. The task fails (SecurityException, IllegalArgumentException...) when LocationManager
     * refuses the request.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback?, looper: Looper?): Task<Void> {
        if (callback == null) return Tasks.forException(IllegalArgumentException("callback must not be null"))
        return try {
            synchronized(registrations) {
                registrations.remove(callback)?.stop()
                val registration = Registration(locationManager, callback)
                locationManager.requestLocationUpdates(
                    providerFor(request.priority),
                    request.interval,
                    request.smallestDisplacement,
                    registration,
                    looper ?: Looper.myLooper() ?: Looper.getMainLooper()
                )
                registrations[callback] = registration
            }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    /** Stops the updates of [callback], whichever client started them. */
    fun removeLocationUpdates(callback: LocationCallback?): Task<Void> {
        if (callback == null) return Tasks.forException(IllegalArgumentException("callback must not be null"))
        return try {
            synchronized(registrations) { registrations.remove(callback)?.stop() }
            Tasks.forResult(null)
        } catch (e: Exception) {
            Tasks.forException(e)
        }
    }

    private fun providerFor(priority: Int): String {
        val preferred = if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        } else {
            listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)
        }
        val enabled = locationManager.getProviders(true)
        val all = locationManager.allProviders
        return preferred.firstOrNull { it in enabled }
            ?: preferred.firstOrNull { it in all }
            ?: LocationManager.GPS_PROVIDER
    }

    /** The LocationManager listener of one callback: it wraps each fix in a LocationResult. */
    private class Registration(
        private val locationManager: LocationManager,
        private val callback: LocationCallback
    ) : LocationListener {

        override fun onLocationChanged(location: Location) {
            callback.onLocationResult(LocationResult(listOf(location)))
        }

        override fun onLocationChanged(locations: MutableList<Location>) {
            if (locations.isNotEmpty()) callback.onLocationResult(LocationResult(locations))
        }

        // Before API 30 these have no default bodies.
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }

        fun stop() {
            locationManager.removeUpdates(this)
        }
    }

    private companion object {
        /** Every running request, by callback, across clients. */
        val registrations = HashMap<LocationCallback, Registration>()
    }
}
