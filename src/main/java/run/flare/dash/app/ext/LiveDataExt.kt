package run.flare.dash.app.ext

import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

/**
 * Observes liveData for as long as owner is active. Every value is passed on, null included, so an
 * observer of a value that may be reset to null checks for it itself.
 */
fun <T> observe(liveData: LiveData<T>, owner: LifecycleOwner, observer: (T) -> Unit) {
    liveData.observe(owner, Observer { observer(it) })
}

/**
 * Observes events and calls observer only with content that no observer has handled yet. A value
 * re-delivered to a new or restarted owner is therefore skipped.
 */
fun <T> LiveData<Event<T>>.observeUnhandledEvent(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, Observer { event ->
        event?.getContentIfNotHandled()?.let(observer)
    })
}

/**
 * Same as the extension form, with the LiveData passed as the first argument.
 */
@JvmName("observeUnhandledEventOf")
fun <T> observeUnhandledEvent(liveData: LiveData<Event<T>>, owner: LifecycleOwner, observer: (T) -> Unit) {
    liveData.observeUnhandledEvent(owner, observer)
}
