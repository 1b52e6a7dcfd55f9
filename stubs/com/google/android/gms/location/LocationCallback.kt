// Stand-in for com.google.android.gms.location.LocationCallback (Google Play services location,
// artifact play-services-location). Why: the real location client is answered by the Google Play
// services app on a phone, which is not here; see FusedLocationProviderClient.kt beside this file.
// Only what LocationService overrides: onLocationResult.
package com.google.android.gms.location

open class LocationCallback {
    /** Called on the request's Looper with each fix (or batch of fixes) LocationManager delivers. */
    open fun onLocationResult(locationResult: LocationResult?) {
    }
}
