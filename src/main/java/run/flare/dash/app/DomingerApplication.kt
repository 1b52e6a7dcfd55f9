/*
 * Application entry point that publishes itself as instance, sets up Hawk storage and plants a
 * Timber tree that drops every log message. Reading instance before onCreate throws
 * UninitializedPropertyAccessException.
 */
package run.flare.dash.app

import android.app.Application

import com.orhanobut.hawk.Hawk

import timber.log.Timber

class DomingerApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        instance = this
        Hawk.init(applicationContext).build()
        Timber.plant(CrashReportingTree())
    }

    companion object {
        lateinit var instance: DomingerApplication
            private set
    }


    /** A tree that discards all log output.  */
    private class CrashReportingTree : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        }
    }

}
