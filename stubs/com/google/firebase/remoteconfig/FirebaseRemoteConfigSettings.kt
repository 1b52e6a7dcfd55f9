// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings (Firebase Remote
// Config, artifact firebase-config). Why: the package registry does not serve firebase-config; see
// FirebaseRemoteConfig.kt beside this file. Only what HomeFragment calls: Builder(),
// setMinimumFetchIntervalInSeconds, build().
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings private constructor(
    /** Kept with the settings; the stand-in reads a local file on every fetch (see fetchAndActivate). */
    internal val minimumFetchIntervalInSeconds: Long
) {

    class Builder {
        private var minimumFetchIntervalInSeconds: Long = DEFAULT_MINIMUM_FETCH_INTERVAL_SECONDS

        fun setMinimumFetchIntervalInSeconds(duration: Long): Builder {
            require(duration >= 0) { "Minimum fetch interval must not be negative: $duration" }
            minimumFetchIntervalInSeconds = duration
            return this
        }

        fun build(): FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }

    private companion object {
        /** Twelve hours, Firebase's documented default. */
        const val DEFAULT_MINIMUM_FETCH_INTERVAL_SECONDS = 12L * 60 * 60
    }
}
