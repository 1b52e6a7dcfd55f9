package run.flare.dash.app.ext

import androidx.lifecycle.LiveData

/**
 * LiveData that views can only read and observe. postValue and setValue stay protected, so the
 * value is written only through BaseViewModel, which calls the internal functions below.
 */
class ViewModelLiveData<T> : LiveData<T> {

    constructor() : super()

    constructor(value: T) : super(value)

    /**
     * Posts a task to the main thread to set the value; safe to call from any thread.
     */
    internal fun internalPostValue(value: T) = super.postValue(value)

    /**
     * Sets the value at once; must be called on the main thread.
     */
    internal fun internalSetValue(value: T) = super.setValue(value)
}
