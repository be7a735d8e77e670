package com.valrebex.player.ott.models

/**
 * Anything a page of the catalogue lists: a video, a collection, a product or a live event.
 */
interface Item {
    val id: Long
    val title: String?
}
