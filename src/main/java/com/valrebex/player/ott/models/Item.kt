package com.valrebex.player.ott.models

/**
 * Anything a page of the catalogue lists: a video, a collection, a product or a live event.
 */
interface Item {
    val id: Long
    val title: String?

    /**
     * HTML, as the site's editors write it.
     */
    val description: String?

    /**
     * The item's page on the site.
     */
    val url: String?
}
