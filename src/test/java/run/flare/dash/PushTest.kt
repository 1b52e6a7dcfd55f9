/*
 * Feeds Firebase push messages straight into the app's messaging service and reads back the
 * notification it posts. When a message has no title, the app name is used instead, and both
 * messages land in the default Firebase channel.
 */
package run.flare.dash

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import run.flare.dash.app.service.MyFirebaseMessagingService

/** B4: a pushed message becomes a notification. */
@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun aMessageShowsItsTitleAndBodyAndTheAppNameWithoutATitle() {
        val app = RuntimeEnvironment.getApplication()
        // The service is created through Robolectric, so onMessageReceived can be called directly
        // without Firebase.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun receive(title: String?, body: String): List<String> {
            // The message is built from a raw bundle of the gcm.n.* keys, and title is left out
            // when null.
            service.onMessageReceived(RemoteMessage(Bundle().apply {
                putString("gcm.n.e", "1")
                title?.let { putString("gcm.n.title", it) }
                putString("gcm.n.body", body)
            }))
            // The notification is read by id 0, and size() at the end confirms the second message
            // replaced the first instead of adding another.
            val shown = notifications.getNotification(0)
            // The string templates turn a missing title or text into "null", so a missing value
            // fails the comparison rather than throwing.
            return listOf(shown.channelId, "${shown.extras.getCharSequence(Notification.EXTRA_TITLE)}", "${shown.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }

        assertEquals(listOf("firebase-messaging-default", "Shift changed", "Start at 9:00"), receive("Shift changed", "Start at 9:00"))
        assertEquals(listOf("firebase-messaging-default", app.getString(R.string.app_name), "Approved"), receive(null, "Approved"))
        assertEquals(1, notifications.size())
    }
}
