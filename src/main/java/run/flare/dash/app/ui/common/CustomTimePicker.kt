package run.flare.dash.app.ui.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TimePicker

/**
 * A TimePicker for use inside scrolling dialogs: once a touch starts on it, the parents may not
 * take the gesture over, so dragging the spinners changes the time instead of scrolling the
 * dialog.
 */
class CustomTimePicker(context: Context, attrs: AttributeSet?) : TimePicker(context, attrs) {

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.onInterceptTouchEvent(ev)
    }
}
