/*
 * Binds season episode cards in a leanback row. Each item must be a CardPresenter.CardItem.Item,
 * and its itemContext fills the image card, the title and the description. A click sends the item
 * through a shared ItemRouter set to the collection-detail screen. Unbinding clears only the image
 * card, and focus sits on the card root instead of the inner image view.
 */
package tv.vhx.tv.details.series.presenter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.databinding.TvSeasonItemBinding
import tv.vhx.extension.onClick
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter

class SeasonItemCardPresenter : Presenter() {
    companion object {
        /**
         * One lazily created presenter is shared through this property.
         */
        val instance: SeasonItemCardPresenter by lazy {
            SeasonItemCardPresenter()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val binding = TvSeasonItemBinding.inflate(layoutInflater)
        return EpisodeViewHolder(binding)
    }

    val itemRouter = ItemRouter(Screen.COLLECTION_DETAIL)

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        with(viewHolder as EpisodeViewHolder) {
            // Throws if the item is null or of another type.
            val itemContext = (item as CardPresenter.CardItem.Item).itemContext
            binding.imageCardView.bind(itemContext, ThumbnailType.DEFAULT, false)
            binding.title.text = itemContext.item.title
            binding.description.text = itemContext.item.description
            // The click handler is replaced on each bind, so a recycled view routes to its newest
            // item.
            view.onClick {
                itemRouter.route(view.context, itemContext)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val cardView = (viewHolder as EpisodeViewHolder).binding.imageCardView
        // Title, description and click handler are overwritten on the next bind, so only the image
        // card is reset here.
        cardView.clear()
    }

    class EpisodeViewHolder(val binding: TvSeasonItemBinding) : ViewHolder(binding.root) {
        init {
            // Focus goes to the root, which holds the click handler, so D-pad selection triggers
            // routing instead of stopping on the image.
            binding.imageCardView.isFocusable = false
            binding.root.isFocusable = true
        }
    }
}
