/*
 * A ConstraintLayout header that draws itself from an immutable State: an optional parent title, a
 * title, an options button, and a flexbox row of subtitle tags followed by quality badges. Call
 * render again for each new state. Each call clears the flexbox, adds the tags, then a 20-pixel
 * spacer, then the badges, so no children from an earlier state remain. Taps on the options button
 * reach the current state's actionHandler as OptionsSelected.
 */
package tv.vhx.ui.item.header

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.AttrRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.flexbox.FlexboxLayout
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.ContextParent
import tv.vhx.util.ui.theme.ThemeManager

class ItemHeaderView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StatefulView<ItemHeaderView.State> {

    /**
     * Every use goes through ?., so a null binding skips only that view's update.
     */
    private val parentTitleTextView: TextView? by lazyBind(R.id.item_parent_title)
    private val titleTextView: TextView? by lazyBind(R.id.item_title)
    private val optionsButton: ImageView? by lazyBind(R.id.item_options_button)
    private val container: FlexboxLayout? by lazyBind(R.id.content_container)

    init {
        // The child views are bound by id from this inflated layout, so inflation must come before
        // render first reads them.
        View.inflate(context, R.layout.item_header_view, this)
    }

    override fun render(state: State) {
        parentTitleTextView?.visibility =
            if (state.parent.isNullOrBlank()) View.GONE else View.VISIBLE
        optionsButton?.visibility = if (state.showOptionsButton) View.VISIBLE else View.GONE
        parentTitleTextView?.apply {
            text = state.parent
            // Lets clickable link spans inside the parent text respond to taps.
            movementMethod = LinkMovementMethod.getInstance()
        }
        titleTextView?.text = state.title
        // Tags are rebuilt on every render, so with a null subtitle the container is still
        // cleared before the badges below are added again.
        createTagsTextViews(state.subtitle.orEmpty())

        createMetadataBadgesViews(state)
        optionsButton?.apply {
            // The listener is replaced on each render, so a tap reports to the handler of the
            // latest state, not an older one.
            onClick { state.actionHandler(State.Action.OptionsSelected) }
        }
    }

    private fun createTagsTextViews(values: List<CharSequence>) {
        // Keeps the last view created so its trailing separator can be trimmed after the loop.
        var textView: TextView? = null
        container?.removeAllViews()
        values.forEachIndexed { index, txt ->
            textView = createTextView(index, values, txt).apply {
                movementMethod = LinkMovementMethod.getInstance()
                container?.addView(this)
            }
        }
        // Drop the trailing separator from the last tag
        textView?.apply {
            // The last tag can end in ", " (with a space) when it follows a bullet, so the comma is
            // looked for before trailing spaces.
            if (text.endsWith('\u2022')) text = text.removeSuffix("\u2022")
            else if(text.trimEnd().endsWith(',')) text = text.trimEnd().removeSuffix(",")
        }
    }

    /**
     * Worked example: with values ["A•", "B"], "A•" has no previous value and ends in a bullet, so
     * it stays "A•". "B" follows a bullet and becomes " B, ", which the caller then trims to " B".
     * With ["X", "Y"], the result is "X, " then "Y".
     */
    private fun createTextView(index: Int, values: List<CharSequence>, txt: CharSequence): TextView {
        return TextView(context).apply {
            id = ConstraintLayout.generateViewId()
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = resources.getDimensionPixelSize(R.dimen.margin_2dp)
            }
            maxLines = 1
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(ThemeManager.getAttributeColor(context, R.attr.secondaryTextColor))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE)

            // Tags following a bullet get a leading space; all but the last get a trailing comma
            val tagText =
                values.getOrNull(index.minus(1)).takeIf { index > -1 }?.let { previousValue ->
                    if (previousValue.endsWith('\u2022'))
                        " ${txt}, "
                    else null
                } ?: run {
                    // This branch runs for the first tag or when the previous tag has no bullet.
                    // Only the last tag and tags ending in a bullet get no comma.
                    if (index != values.lastIndex && !txt.endsWith('\u2022'))
                        "${txt}, "
                    else txt
                }

            text = tagText
        }
    }

    /**
     * Badges always appear in this order: 5.1 audio, 4K, then HDR. The spacer is added even when
     * no badge is set.
     */
    private fun createMetadataBadgesViews(state: State) {
        val badgesViews: List<View> = listOfNotNull(
            if (state.has51AudioBadge) createImageView(R.attr.icon51AudioBadgeDrawable) else null,
            if (state.has4kBadge) createImageView(R.attr.icon4kBadgeDrawable) else null,
            if (state.hasHDRBadge) createImageView(R.attr.iconHDRBadgeDrawable) else null
        )

        container?.addView(View(context).apply {
            // The width of 20 is in raw pixels, not dp.
            layoutParams = ConstraintLayout.LayoutParams(20, ConstraintLayout.LayoutParams.WRAP_CONTENT)
        })
        badgesViews.forEach { icon -> container?.addView(icon) }
    }

    private fun createImageView(@AttrRes attributeDrawableId: Int): ImageView {
        return ImageView(context).apply {
            id = generateViewId()
            layoutParams = MarginLayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = resources.getDimensionPixelSize(R.dimen.margin_8dp)
            }
            setImageResource(ThemeManager.getAttributeDrawable(context, attributeDrawableId))
            visibility = View.VISIBLE
            // The badge icons are hidden from accessibility services.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
    }

    companion object {
        /**
         * Applied in sp units, so tag text scales with the user's font size setting.
         */
        private const val TEXT_SIZE = 13f
    }

    /**
     * Only title and actionHandler are required. With the defaults, a state has no parent, no
     * tags, no badges, and shows the options button.
     */
    data class State(
        val parent: CharSequence? = null,
        val title: CharSequence,
        val subtitle: List<CharSequence>? = null,
        val showOptionsButton: Boolean = true,
        val has4kBadge: Boolean = false,
        val has51AudioBadge: Boolean = false,
        val hasHDRBadge: Boolean = false,
        val actionHandler: (Action) -> Unit
    ) {
        /**
         * Of these actions, render emits only OptionsSelected.
         */
        sealed class Action {
            object OptionsSelected : Action()
            class MetadataSelected(val metadata: SearchableMetadata) : Action()
            class ItemReferenceSelected(val reference: ItemReference) : Action()
        }

        /**
         * A LiveEvent reference always has a null parent, while a Collection may carry one.
         */
        sealed class ItemReference(val id: Long, val parent: ContextParent?) {
            class Collection(id: Long, parent: ContextParent? = null) : ItemReference(id, parent)
            class LiveEvent(id: Long) : ItemReference(id, null)
        }
    }
}
