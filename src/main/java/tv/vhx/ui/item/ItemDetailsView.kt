/*
 * render rebuilds the whole view from a State each time, and user input goes back only as an
 * Action through state.onAction. The view keeps no expand state of its own: nothing changes until
 * the owner renders a new State, for example with expandState moved from Collapsed to Expanded.
 * The header and the call-to-action container get their own states. The description, the expand
 * button and the metadata rows all follow expandState.
 */
package tv.vhx.ui.item

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import tv.vhx.R
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.ui.StatefulView
import tv.vhx.ui.item.action.CallToActionContainer
import tv.vhx.ui.item.header.ItemHeaderView

/**
 * The details of an item: its header, call-to-action buttons, description (collapsed to a few
 * lines until expanded) and its cast, crew and tags, each of which can be searched.
 */
class ItemDetailsView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs), StatefulView<ItemDetailsView.State> {

    /**
     * Each view is nullable, and render reaches it only through ?., so a view that cannot be bound
     * is skipped.
     */
    private val headerView: ItemHeaderView? by lazyBind(R.id.item_header_view)
    private val callToActionContainer: CallToActionContainer? by lazyBind(R.id.call_to_action_container)
    private val descriptionTextView: TextView? by lazyBind(R.id.item_description)
    private val expandButton: TextView? by lazyBind(R.id.item_expand_button)
    private val metadataContainer: LinearLayout? by lazyBind(R.id.item_metadata_container)

    init {
        // The orientation is set before inflating, and the layout's children are added straight
        // into this LinearLayout.
        orientation = VERTICAL
        View.inflate(context, R.layout.item_details_view, this)
    }

    override fun render(state: State) {
        headerView?.setState(state.headerState)
        // With no container state, the container is hidden and its last state is left as it was.
        callToActionContainer?.isVisible = state.callToActionContainerState != null
        state.callToActionContainerState?.let { callToActionContainer?.setState(it) }
        descriptionTextView?.text = state.description
        // Collapsed gives 3 lines, a "show more" button and hidden metadata. Expanded gives
        // unlimited lines, "show less" and visible metadata. AlwaysExpanded also gives unlimited
        // lines and visible metadata, but hides the button.
        val expanded = state.expandState != State.ExpandState.Collapsed
        descriptionTextView?.maxLines = if (expanded) Int.MAX_VALUE else COLLAPSED_LINES
        expandButton?.isVisible = state.expandState != State.ExpandState.AlwaysExpanded
        expandButton?.setText(if (expanded) R.string.item_details_show_less_button else R.string.item_details_show_more_button)
        // The action carries the expand state of this render, so the owner chooses the next one.
        expandButton?.onClick { state.onAction(State.Action.ExpandButtonPressed(state.expandState)) }

        // Every render adds the metadata rows again, so without this clear they would pile up.
        metadataContainer?.removeAllViews()
        metadataContainer?.isVisible = expanded
        // The rows come in this order: cast, then director, writer and producer, then tags. For
        // example, 2 cast, 1 crew and 0 tags give 3 rows, each showing its queryValue.
        listOf(state.castCrewList, state.directorWriterProducerList, state.tagsList).flatten().forEach { metadata ->
            metadataContainer?.addView(TextView(context).apply {
                text = metadata.queryValue
                onClick { state.onAction(State.Action.MetadataSelected(metadata)) }
            })
        }
    }

    data class State(
        val headerState: ItemHeaderView.State,
        val description: CharSequence,
        val expandState: ExpandState = ExpandState.Collapsed,
        val castCrewList: List<SearchableMetadata> = emptyList(),
        val directorWriterProducerList: List<SearchableMetadata> = emptyList(),
        val tagsList: List<SearchableMetadata> = emptyList(),
        val callToActionContainerState: CallToActionContainer.State? = null,
        val onAction: (Action) -> Unit,
    ) {
        /**
         * This constructor starts collapsed and has no call-to-action container, which stays
         * hidden.
         */
        constructor(
            headerState: ItemHeaderView.State,
            description: CharSequence,
            cast: List<SearchableMetadata>,
            crew: List<SearchableMetadata>,
            tags: List<SearchableMetadata>,
            onAction: (Action) -> Unit,
        ) : this(headerState, description, ExpandState.Collapsed, cast, crew, tags, null, onAction)

        enum class ExpandState { Collapsed, Expanded, AlwaysExpanded }

        sealed class Action {
            class MetadataSelected(val searchableMetadata: SearchableMetadata) : Action()
            class ExpandButtonPressed(val currentState: ExpandState) : Action()
        }
    }

    companion object {
        /**
         * The description's line limit while collapsed.
         */
        private const val COLLAPSED_LINES = 3
    }
}
