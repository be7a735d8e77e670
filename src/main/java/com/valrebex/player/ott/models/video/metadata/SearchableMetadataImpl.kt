/*
 * Plain data holder pairing a search key with its value.
 */
package com.valrebex.player.ott.models.video.metadata

data class SearchableMetadataImpl(
    override val queryKey: String,
    override val queryValue: String
) : SearchableMetadata
