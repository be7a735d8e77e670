package tv.vhx.tv.details.series.row

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import tv.vhx.api.models.collection.Collection
import tv.vhx.tv.adapter.ItemsRowAdapter
import tv.vhx.tv.details.series.presenter.SeasonItemCardPresenter

/**
 * A season as a browse header, with its [episodes] as the row it opens.
 */
class SeasonsBrowseHeaderRow(
    val season: Collection,
    val episodes: ItemsRowAdapter = ItemsRowAdapter(SeasonItemCardPresenter.instance)
) : ListRow(HeaderItem(season.id, season.title), episodes)
