package tv.vhx.interactors.locks

import android.view.View

/**
 * The lock drawn over the thumbnail of an item the user may not watch.
 */
object LocksInteractor {

    fun show(lockOverlay: View?, isLocked: Boolean) {
        // GONE rather than INVISIBLE, so an unlocked item leaves no gap; a null overlay is
        // ignored.
        lockOverlay?.visibility = if (isLocked) View.VISIBLE else View.GONE
    }
}
