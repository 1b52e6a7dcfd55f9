package run.flare.dash.app.receiver

/**
 * Told by WakeLockBroadcastReceiver when the screen turns on or off. Both calls arrive on the main
 * thread.
 */
interface WakeLockListener {
    fun onScreenOn()
    fun onScreenOff()
}
