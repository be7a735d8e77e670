package tv.vhx.util.ui.dialog

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Opens the sheet fully at once, skipping the half-open state, also when dragged down.
 */
fun BottomSheetDialogFragment.expand() {
    (dialog as? BottomSheetDialog)?.behavior?.apply {
        // Set before the state, so dragging down from expanded hides the sheet instead of stopping
        // half open. Nothing happens before the dialog exists.
        skipCollapsed = true
        state = BottomSheetBehavior.STATE_EXPANDED
    }
}
