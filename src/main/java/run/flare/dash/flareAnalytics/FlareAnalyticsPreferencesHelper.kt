/*
 * Wraps a private shared-preferences file named params and stores string and int values under the
 * key constants here; the request interceptor reads two of them for headers. init must run first.
 * Until then prefs is null, so reads return null, and writes and removals do nothing.
 */
package run.flare.dash.flareAnalytics

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

object FlareAnalyticsPreferencesHelper {
    private var prefs: SharedPreferences? = null
    private const val PREFS_NAME = "params"

    const val APP_CODE = "APP_CODE"
    const val APP_USER_ID = "APP_USER_ID"

    const val FA_SENSOR_MS_DURATION = "FA_SENSOR_MS_DURATION"
    const val FA_DRIVER_ID = "FA_DRIVER_ID"

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun read(key: String, value: String): String? {
        return prefs?.getString(key, value)
    }

    fun read(key: String, value: Int): Int? {
        return prefs?.getInt(key, value)
    }

    fun write(key: String, value: String) {
        prefs?.edit(commit = true) { putString(key, value) }
    }

    fun write(key: String, value: Int) {
        prefs?.edit(commit = true) { putInt(key, value) }
    }

    fun remove(key: String) {
        prefs?.edit(commit = true) { remove(key) }
    }
}
