package tv.vhx.tv.adapter

import androidx.leanback.widget.Presenter
import tv.vhx.tv.presenter.CardPresenter

/**
 * A [PagingObjectAdapter] of [cardPresenter]'s cards.
 */
fun PagingObjectAdapter(cardPresenter: CardPresenter): PagingObjectAdapter<CardPresenter.CardItem.Item> =
    PagingObjectAdapter<CardPresenter.CardItem.Item>(cardPresenter as Presenter)
