// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase Instance ID, artifact
// firebase-iid). Why: the real one gets its token from Google's servers through Google Play
// services, which no machine here has, so its task never yields a token, and login completes only
// with one (LoginViewModel.saveFcmToken). This one issues a token made on the device (a random UUID)
// the first time it is asked, and keeps it for the install in a SharedPreferences file of the
// application context (run.flare.dash.app.DomingerApplication.instance: the caller passes no
// context). Only what the app calls: getInstance() and instanceId.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import run.flare.dash.app.DomingerApplication

class FirebaseInstanceId private constructor() {

    /** A task that has already succeeded with this install's token. */
    val instanceId: Task<InstanceIdResult>
        get() = try {
            Tasks.forResult<InstanceIdResult>(Result(installToken()))
        } catch (e: Exception) {
            Tasks.forException(e)
        }

    private fun installToken(): String = synchronized(this) {
        // Looked up on each call, not kept: the application object is the one live now.
        val context = DomingerApplication.instance.applicationContext
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.getString(TOKEN_KEY, null)?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also {
                check(preferences.edit().putString(TOKEN_KEY, it).commit()) { "Could not store the token" }
            }
    }

    private class Result(override val token: String) : InstanceIdResult

    companion object {
        private const val PREFERENCES_NAME = "firebase_iid_stand_in"
        private const val TOKEN_KEY = "token"

        private var instance: FirebaseInstanceId? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseInstanceId =
            instance ?: FirebaseInstanceId().also { instance = it }
    }
}
