// Stand-in for com.google.android.gms.location.LocationRequest (Google Play services location,
// artifact play-services-location). Why: the real location client is answered by the Google Play
// services app on a phone, which is not here; this request goes with the FusedLocationProviderClient
// stand-in beside it, which hands it on to android.location.LocationManager. Only what
// LocationService sets: interval, fastestInterval, smallestDisplacement, priority and
// PRIORITY_HIGH_ACCURACY.
package com.google.android.gms.location

class LocationRequest {
    /** Wanted time between fixes, in milliseconds: LocationManager's minimum time. */
    var interval: Long = 60_000L

    /**
     * Fastest rate, in milliseconds, at which the app takes fixes. Kept, not passed on: the fused
     * provider uses it to share other apps' fixes, which don't exist here, and LocationManager
     * already spaces fixes by [interval].
     */
    var fastestInterval: Long = 10_000L

    /** Metres the device must move between fixes: LocationManager's minimum distance. */
    var smallestDisplacement: Float = 0f

    /** Chooses the provider: PRIORITY_HIGH_ACCURACY prefers GPS, anything else the network. */
    var priority: Int = PRIORITY_BALANCED

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        private const val PRIORITY_BALANCED = 102
    }
}
