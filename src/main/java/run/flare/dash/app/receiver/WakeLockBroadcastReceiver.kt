package run.flare.dash.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Hands screen on and off broadcasts to the listener. ACTION_SCREEN_ON and ACTION_SCREEN_OFF reach
 * only receivers registered at run time, so this class has no manifest entry and takes its
 * listener in the constructor. Other actions are ignored.
 */
class WakeLockBroadcastReceiver(private val listener: WakeLockListener) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> listener.onScreenOn()
            Intent.ACTION_SCREEN_OFF -> listener.onScreenOff()
        }
    }
}
