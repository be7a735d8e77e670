/*
 * Binds CardItem.Item values into ItemCardViews whose thumbnail shape comes from Config.
 * getInstance keeps one presenter per Config; since Config is a data class, equal thumbnail types
 * share one instance.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.ui.item.ItemContext

/**
 * Shows [CardItem]s as [ItemCardView]s; one shared presenter per [Config].
 */
class CardPresenter private constructor(private val config: Config) : Presenter() {

    data class Config(val thumbnailType: ThumbnailType = ThumbnailType.DEFAULT)

    sealed class CardItem {
        data class Item(val itemContext: ItemContext<*>) : CardItem()
    }

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        ViewHolder(ItemCardView(parent.context).apply {
            // Focusable so the D-pad can move onto the cards.
            isFocusable = true
            isFocusableInTouchMode = true
        })

    /**
     * Only CardItem.Item is accepted; any other item fails the cast.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        (viewHolder.view as ItemCardView).bind((item as CardItem.Item).itemContext, config.thumbnailType, showInfo = true)
    }

    /**
     * Clears the image and badge so a reused view does not show the last item.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ItemCardView).clear()
    }

    companion object {
        private val instances = HashMap<Config, CardPresenter>()

        fun getInstance(config: Config = Config()): CardPresenter = instances.getOrPut(config) { CardPresenter(config) }
    }
}
