package tv.vhx.api.models.item

import android.text.Spanned
import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideoInfo
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.ui.item.ItemContext

/**
 * A null description renders as an empty Spanned rather than failing.
 */
val Item.descriptionHtml: Spanned
    get() = HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Tags are stripped and outer whitespace trimmed. A null description stays null rather than
 * becoming empty.
 */
val Video.shortDescriptionPlainText: String?
    get() = shortDescription?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim() }

/**
 * The catalogue's own item behind a wrapper the app shows: a live event's video, the player's
 * video info.
 */
fun Item.extractRealItem(): Item = when (this) {
    is LiveEventVideo -> video
    is OttVideoInfo -> video
    else -> this
}

/**
 * Locked while the user may not watch the item.
 */
fun ItemContext<*>.isLocked(): Boolean = !AccessController.canWatch(this)
