// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig (Firebase Remote Config,
// artifact firebase-config). Why: the package registry does not serve firebase-config, and the real
// client fetches its values from Google's servers, which no machine here reaches. This one reads its
// values, on fetchAndActivate, from the Java properties file named by the system property
// `dash.remote.config` (no setting or no file: no values). A key with no value reads as Firebase's
// defaults: "" for getString, 0.0 for getDouble (also when the value is not a number).
// Only the members the app calls (HomeFragment) are here.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.InputStreamReader
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    private val lock = Any()

    /** The settings last handed to setConfigSettingsAsync; see fetchAndActivate for their use. */
    private var settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()

    /** The activated values: what the getters read. */
    private var active: Map<String, String> = emptyMap()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        synchronized(lock) { this.settings = settings }
        return Tasks.forResult(null)
    }

    /**
     * Reads the file named by `dash.remote.config` and makes its values the active ones. The task
     * succeeds with true when the activated values differ from the ones active before, false when
     * they are the same. A file that exists but can't be read or parsed fails the task and leaves
     * the active values as they were. Every call reads the file again: the minimum fetch interval
     * of the settings exists to spare Google's servers, and a local file needs no sparing.
     */
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = try {
            readValues()
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        val changed = synchronized(lock) {
            val changed = fetched != active
            active = fetched
            changed
        }
        return Tasks.forResult(changed)
    }

    fun getString(key: String): String = synchronized(lock) { active[key] } ?: ""

    fun getDouble(key: String): Double = synchronized(lock) { active[key] }?.trim()?.toDoubleOrNull() ?: 0.0

    private fun readValues(): Map<String, String> {
        val path = System.getProperty(CONFIG_FILE_PROPERTY)
        if (path.isNullOrBlank()) return emptyMap()
        val file = File(path)
        if (!file.exists()) return emptyMap()
        val properties = Properties()
        InputStreamReader(file.inputStream(), Charsets.UTF_8).use { properties.load(it) }
        return properties.stringPropertyNames().associateWith { properties.getProperty(it) }
    }

    companion object {
        private const val CONFIG_FILE_PROPERTY = "dash.remote.config"

        private var instance: FirebaseRemoteConfig? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig =
            instance ?: FirebaseRemoteConfig().also { instance = it }
    }
}
