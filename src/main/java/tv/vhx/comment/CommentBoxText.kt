package tv.vhx.comment

import android.view.View
import tv.vhx.databinding.CommentBoxLayoutBinding

private const val DISABLED_ALPHA = 0.4f

/**
 * Sending is possible once the text holds something other than blanks.
 */
internal fun updateText(binding: CommentBoxLayoutBinding, text: String) {
    binding.sendButton.setEnabledWithAlpha(text.isNotBlank())
}

internal fun View.setEnabledWithAlpha(enabled: Boolean) {
    isEnabled = enabled
    // A disabled view is dimmed to 40% opacity, and an enabled one is fully opaque.
    alpha = if (enabled) 1f else DISABLED_ALPHA
}
