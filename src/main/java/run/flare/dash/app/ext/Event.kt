package run.flare.dash.app.ext

/**
 * A value sent once through LiveData, such as a message or a request to open a dialog. Observers
 * that must act only once read it with getContentIfNotHandled; peekContent reads it without
 * consuming it.
 */
class Event<out T>(private val content: T) {

    private var hasBeenHandled = false

    /**
     * Returns the content the first time and null on every later call, so a re-delivered value
     * (for example after a configuration change) is not acted on twice.
     */
    fun getContentIfNotHandled(): T? {
        return if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }
    }

    /**
     * Returns the content whether or not it has been handled, and leaves the handled flag as it is.
     */
    fun peekContent(): T = content
}
