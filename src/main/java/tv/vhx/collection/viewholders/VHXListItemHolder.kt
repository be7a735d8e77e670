/*
 * Fills one RecyclerView list row from an ItemContext. It loads a thumbnail chosen by
 * thumbnailType, sets the title and lock overlay, then branches on the item's kind (product,
 * collection, video, live event) to set the description, duration, progress bar and live badge.
 * Any view may be missing from the inflated layout, so every view access is null-safe. fixMaxLines
 * runs after bind and after setSubtitle, and limits description lines based on the subtitle and
 * the title's measured line count. Row and options clicks are reported as ListItemAction through
 * onItemActionCallback.
 */
package tv.vhx.collection.viewholders

import android.text.TextUtils
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getFormattedItemsText
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.shortDescriptionPlainText
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedSuffixed
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.PlayStateController
import tv.vhx.extension.onClick
import tv.vhx.extension.orZero
import tv.vhx.interactors.locks.LocksInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.label.appendExpirationDateTo
import tv.vhx.ui.label.getFormattedCount
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView

/**
 * Binds an item to the list item view.
 *
 * @param useParentNameAsDescription Whether a video shows its parent's name as description.
 * @param thumbnailType Thumbnail size/type to bind to the image view.
 * @param hideOptions Whether to hide the options button.
 * @param hideLocks Whether to hide locks.
 */
class VHXListItemHolder(
    itemView: View,
    val useParentNameAsDescription: Boolean = false,
    val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT,
    val hideOptions: Boolean = false,
    val hideLocks: Boolean = false,
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each action carries the bound ItemContext, so the receiver knows which row's item was
     * selected.
     */
    sealed class ListItemAction(val itemContext: ItemContext<*>) {
        class Selected(itemContext: ItemContext<*>) : ListItemAction(itemContext)
        class OptionsSelected(itemContext: ItemContext<*>) : ListItemAction(itemContext)
    }

    /**
     * findViewById returns null when the row layout lacks that id, which is why these are nullable
     * and accessed with ?. below.
     */
    private val title = itemView.findViewById<TextView>(R.id.item_title)
    private val subtitle = itemView.findViewById<TextView>(R.id.item_subtitle)
    private val description = itemView.findViewById<TextView>(R.id.item_description)
    private val videoDuration = itemView.findViewById<TextView>(R.id.collection_item_duration)
    private val thumb = itemView.findViewById<ImageView>(R.id.item_thumb)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.collection_item_progress)
    private val optionsButton = itemView.findViewById<View>(R.id.collection_item_options)
    private val liveBadgeView = itemView.findViewById<LiveBadgeView>(R.id.live_badge_view)
    private val lockOverlay = itemView.findViewById<View>(R.id.lock_overlay)

    /**
     * Read when a click happens, not during bind, so it can be set before or after bind; while
     * null, clicks do nothing.
     */
    var onItemActionCallback: ((action: ListItemAction) -> Unit)? = null

    fun bind(itemContext: ItemContext<*>) {
        val item = itemContext.item

        // Set the image view
        when (thumbnailType) {
            ThumbnailType.SQUARE -> thumb?.loadImage(url = item.squareThumbnailOrBlank)
            ThumbnailType.VERTICAL -> thumb?.loadImage(url = item.verticalThumbnailOrBlank)
            else -> thumb?.loadImage(url = item.listThumbnailOrBlank)
        }

        // Set the title text view
        title?.text = item.title

        // Controls for an item that is locked
        val isLocked = itemContext.isLocked()
        // The overlay is shown only when the item is locked and hideLocks is false.
        LocksInteractor.show(lockOverlay, isLocked && !hideLocks)

        // Holders are recycled, so each branch sets the progress bar, badge and duration
        // visibility itself; otherwise a previous row's state would remain on screen.
        when (item) {
            is OTTProduct -> {
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.GONE
                // A purchased product shows its formatted count with the expiration date appended;
                // any other product shows its raw description.
                description?.setText(
                    if (item is PurchasedProduct) {
                        item.appendExpirationDateTo(item.getFormattedCount())
                    } else {
                        item.description
                    },
                    TextView.BufferType.SPANNABLE
                )
            }
            is Collection -> {
                // Examples: a MOVIE with a null duration yields "", and a PLAYLIST with itemsCount
                // 0 yields "" instead of a count text.
                val formattedDuration = when (item.type) {
                    CollectionType.MOVIE -> {
                        item.duration?.getFormattedSuffixed().orEmpty()
                    }
                    CollectionType.PLAYLIST -> {
                        if (item.itemsCount > 0) {
                            item.getFormattedItemsText()
                        } else {
                            ""
                        }
                    }
                    else -> {
                        ""
                    }
                }
                // Layouts without a description view put the text in the subtitle instead, and
                // setSubtitle hides the subtitle when that text is blank.
                if (description != null) {
                    description?.text = formattedDuration
                } else {
                    setSubtitle(formattedDuration)
                }
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.GONE
                videoDuration?.visibility = View.GONE
            }

            is Video -> {
                // Priority order: when useParentNameAsDescription is set, the parent name wins
                // even if it is null; otherwise a non-empty short description; otherwise the
                // suffixed duration.
                val formattedDescription = when {
                    useParentNameAsDescription -> item.metadata?.parentName
                    !item.shortDescriptionPlainText.isNullOrEmpty() -> item.shortDescriptionPlainText
                    else -> item.duration.getFormattedSuffixed()
                }
                description?.text = formattedDescription

                // formatElapsedTime renders seconds as a clock, for example 125 seconds becomes
                // "02:05".
                videoDuration?.text =
                    DateUtils.formatElapsedTime(item.duration.seconds)

                val liveInfo = item.getLiveInfo()

                // A video with no live info shows its duration and playback progress, while a live
                // video hides both in favour of the badge.
                if (liveInfo == null) {
                    liveBadgeView?.visibility = View.GONE
                    videoDuration?.visibility = View.VISIBLE
                    // Progress display for this video id is handled by PlayStateController.
                    progressBar?.let { PlayStateController.syncWithPlayStateFor(it, item.id) }
                } else {
                    videoDuration?.visibility = View.GONE
                    progressBar?.visibility = View.INVISIBLE
                    liveBadgeView?.apply {
                        visibility = View.VISIBLE
                        setState(liveInfo.toLiveBadgeViewState())
                    }
                }
            }

            is LiveEvent -> {
                videoDuration?.visibility = View.GONE
                progressBar?.visibility = View.INVISIBLE
                liveBadgeView?.visibility = View.VISIBLE

                // setState runs only when both the live info and its badge state are non-null.
                item.getLiveInfo()?.let { liveInfo ->
                    liveInfo.toLiveBadgeViewState()?.let {
                        liveBadgeView?.setState(it)
                    }
                }
            }
        }

        // Determine whether to show the ellipsis/options button
        val actions = ItemActionsController.getUnlockedActions(itemContext)
        // Example: an item under a preorder product parent keeps the button hidden even when
        // unlocked actions exist.
        optionsButton?.visibility = if (optionsButton != null &&
            actions.isNotEmpty() && !hideOptions &&
            ((itemContext.parent as? ContextParent.Product)?.isPreorder != true)
        ) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // Listener for the options button, if present; clicks are throttled
        optionsButton?.onClick {
            onItemActionCallback?.invoke(ListItemAction.OptionsSelected(itemContext))
        }

        // This is called after all texts are set, so the posted line calculation sees this row's
        // content.
        fixMaxLines()

        itemView.onClick {
            onItemActionCallback?.invoke(ListItemAction.Selected(itemContext))
        }
    }

    /**
     * Shows and hides the subtitle for this view holder as needed
     *
     * @param subtitleText - The text for the subtitle
     */
    fun setSubtitle(subtitleText: CharSequence?) {
        if (subtitle != null) {
            subtitle?.text = subtitleText

            // Null or blank text hides the subtitle, which gives its space back to the
            // description.
            subtitle?.isVisible = !subtitleText.isNullOrBlank()
        }

        // Subtitle visibility changes how many lines the description may use, so the limit is
        // recomputed.
        fixMaxLines()
    }

    /**
     * Returns the subtitle for this view holder.
     *
     * @return The current subtitle, or null
     */
    fun getSubtitle(): CharSequence? {
        // Returns null when the layout has no subtitle view.
        return subtitle?.text
    }

    /**
     * Sets the number of lines for the description by device type,
     * leaving room for a visible subtitle or a title spanning several lines.
     */
    private fun fixMaxLines() {
        val resources = itemView.resources

        // Tablets and phones read separate integer resources for the base description line count.
        val maxLines = when (Device.type) {
            Device.Type.TABLET -> {
                resources.getInteger(R.integer.tablet_collection_item_description_max_lines)
            }
            else -> {
                resources.getInteger(R.integer.phone_collection_item_description_max_lines)
            }
        }

        // The work is posted so it runs after layout, when title.lineCount reflects the measured
        // text; before layout, lineCount can still be 0.
        description?.post {
            var newMaxLines = maxLines

            if (description != null) {
                // A visible subtitle leaves a single line for the description
                if (subtitle != null && subtitle?.isVisible == true) {
                    newMaxLines = 1
                } else if (title?.lineCount.orZero() > 1) { // A title on several lines takes one line away.
                    newMaxLines--
                }

                description?.maxLines = newMaxLines
                description?.ellipsize = TextUtils.TruncateAt.END
            }
        }
    }

    init {
        // The smart cast works because thumb is a private val. The ratio is set once here, since
        // thumbnailType cannot change after construction.
        if (thumb is AspectRatioImageView) {
            thumb.setAspectRatio(thumbnailType.aspectRatio)
        }
    }
}
