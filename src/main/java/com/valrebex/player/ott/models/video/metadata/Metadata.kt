package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName

/**
 * What the API tells about an item besides its title: names by role (lists of names under "cast",
 * "director", "genre"...) and, for an episode, its season and the name of its series.
 */
class Metadata {
    /**
     * Raw name lists as the API sends them; they are exposed only as searchable entries tagged
     * with their role.
     */
    @SerializedName("cast")
    private val castNames: List<String>? = null
    @SerializedName("director")
    private val directors: List<String>? = null
    @SerializedName("writer")
    private val writers: List<String>? = null
    @SerializedName("producer")
    private val producers: List<String>? = null
    @SerializedName("genre")
    private val genres: List<String>? = null

    val season: Season? = null
    val parentName: String? = null

    /**
     * Built anew on every read.
     */
    val cast: List<SearchableMetadata>
        get() = searchable(CAST, castNames)

    /**
     * Directors, then writers, then producers.
     */
    val crew: List<SearchableMetadata>
        get() = searchable(DIRECTOR, directors) + searchable(WRITER, writers) + searchable(PRODUCER, producers)

    val tags: List<SearchableMetadata>
        get() = searchable(GENRE, genres)

    /**
     * A null list gives no entries. Each name is paired with its role key: genre ["Drama"] gives
     * one entry under "genre".
     */
    private fun searchable(key: String, values: List<String>?): List<SearchableMetadata> =
        values.orEmpty().map { SearchableMetadataImpl(key, it) }

    data class Season(val number: Int? = null, val episodeNumber: Int? = null)

    companion object {
        /**
         * Same keys as the serialized names above.
         */
        private const val CAST = "cast"
        private const val DIRECTOR = "director"
        private const val WRITER = "writer"
        private const val PRODUCER = "producer"
        private const val GENRE = "genre"
    }
}
