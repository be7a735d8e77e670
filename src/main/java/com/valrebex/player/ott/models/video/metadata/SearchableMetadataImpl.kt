package com.valrebex.player.ott.models.video.metadata

data class SearchableMetadataImpl(
    override val key: String,
    override val value: String
) : SearchableMetadata
