package com.valrebex.player.ott.models.video.metadata

/**
 * A metadata entry of a video (a cast member, a genre...) that a search can ask for.
 */
interface SearchableMetadata {
    /**
     * Never null: every entry has both a key and a value to query by.
     */
    val queryKey: String
    val queryValue: String
}
