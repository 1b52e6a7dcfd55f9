// Stand-in for com.google.android.gms.location.LocationResult (Google Play services location,
// artifact play-services-location). Why: the real location client is answered by the Google Play
// services app on a phone, which is not here; the FusedLocationProviderClient stand-in beside this
// file wraps each fix from android.location.LocationManager in one of these. Read by the app:
// lastLocation (LocationService, FlareAnalyticsManager); locations is the whole batch. A test may
// build one with the constructor.
package com.google.android.gms.location

import android.location.Location

class LocationResult(locations: List<Location>) {

    /** The fixes of this result, oldest first; never empty. */
    val locations: List<Location> = locations.toList()

    init {
        require(this.locations.isNotEmpty()) { "A LocationResult holds at least one location" }
    }

    /** The newest fix. */
    val lastLocation: Location
        get() = locations.last()
}
