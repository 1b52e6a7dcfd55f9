package run.flare.dash

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import run.flare.dash.app.data.model.Record
import run.flare.dash.app.data.repository.RecordRepositoryImpl
import run.flare.dash.app.ext.toStringDayMonthYearKey
import java.time.Duration
import java.util.Calendar
import java.util.Date

/** Steps the timesheet tests share: a logged-in user, the screens Android would open, taps in dialogs. */
internal object TimesheetSteps {
    const val PASSCODE = "4321"

    /** Logs in through the login screen (location granted) and returns MainActivity. */
    fun logInToMain(): Activity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        return TestSupport.logIn()
    }

    /**
     * Follows the activity start [from] made. The intent goes through a Parcel first, as every
     * start does on a device (the extras cross to the system and back).
     */
    fun follow(from: Activity): Activity =
        start(checkNotNull(shadowOf(from).nextStartedActivity) { "no activity was started" }, from.classLoader)

    fun start(sent: Intent, loader: ClassLoader = TimesheetSteps::class.java.classLoader!!): Activity {
        val parcel = Parcel.obtain()
        sent.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val intent = Intent.CREATOR.createFromParcel(parcel)
        parcel.recycle()
        intent.setExtrasClassLoader(loader)
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        return TestSupport.launch(Robolectric.buildActivity(cls, intent))
    }

    /** A record made the way the app makes one from the detail screen (passcode edit). */
    fun record(day: Date, startHour: Number?, finishHour: Number?, finishDay: Date = day): Record =
        RecordRepositoryImpl().createRecordTimeSheet(
            key(day), startHour?.let { at(day, it).time }, finishHour?.let { at(finishDay, it).time }, PASSCODE
        ).blockingGet()

    fun key(day: Date): String = day.toStringDayMonthYearKey()

    /** [day] at [hour] (fractions are minutes: 9.5 = 09:30). */
    fun at(day: Date, hour: Number): Date = Calendar.getInstance().apply {
        time = day
        set(Calendar.HOUR_OF_DAY, hour.toInt())
        set(Calendar.MINUTE, ((hour.toDouble() - hour.toInt()) * 60).toInt())
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.time

    fun daysFromToday(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, days) }.time

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets delayed main-thread work (such as a dialog posted 300 ms later) run. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun click(root: View, id: Int) {
        val view = checkNotNull(root.findViewById<View>(id)) { "no view ${root.resources.getResourceEntryName(id)}" }
        TestSupport.checkOnScreen(view)
        view.performClick()
        idle()
    }

    fun text(root: View, id: Int): String = root.findViewById<TextView>(id).text.toString()

    /** The text of a view a user can read (see [TestSupport.onScreen]). */
    fun shownText(root: View, id: Int): String {
        TestSupport.checkOnScreen(root.findViewById(id))
        return text(root, id)
    }

    /** The dialog fragment shown under [tag], once it shows (some wait for a server call). */
    fun dialog(activity: Activity, tag: String): DialogFragment {
        TestSupport.waitUntil(5_000) { isShowing(activity, tag) }
        return (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as DialogFragment
    }

    fun isShowing(activity: Activity, tag: String): Boolean {
        idle()
        val fragment = (activity as FragmentActivity).supportFragmentManager.findFragmentByTag(tag) as? DialogFragment
        return fragment?.dialog?.isShowing == true
    }

    /** Taps the positive button of the newest AlertDialog and returns its message. */
    fun answerAlert(): String {
        idle()
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        check(alert.isShowing) { "no alert dialog is showing" }
        val message = shadowOf(alert).message.toString()
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        return message
    }

    /** The row view at [position] once the list is laid out. */
    fun row(list: RecyclerView, position: Int): View {
        idle()
        return checkNotNull(list.findViewHolderForAdapterPosition(position)) { "row $position is not laid out" }.itemView
    }

    /**
     * Lets time pass until no Snackbar shows in [activity], as a user lets a message go before the next
     * tap. A Snackbar shown while another is on screen waits for it, held only weakly by Material: one
     * the garbage collector takes meanwhile never shows.
     */
    fun awaitNoSnackbar(activity: Activity) = TestSupport.waitUntil { idleFor(100); snackbar(activity) == null }

    /** The text of the Snackbar showing in [activity], or null. */
    fun snackbar(activity: Activity): String? {
        idle()
        return HomeSteps.texts(activity.window.decorView, com.google.android.material.R.id.snackbar_text).lastOrNull()
    }
}
