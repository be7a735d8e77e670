package tv.vhx.tv.home

import android.view.KeyEvent

/**
 * A screen that sees key events before the activity handles them; [dispatch] returns whether it
 * used the event.
 */
interface KeyEventDispatcher {
    /**
     * True ends the event's handling here. False leaves it to the activity.
     */
    fun dispatch(event: KeyEvent): Boolean
}
