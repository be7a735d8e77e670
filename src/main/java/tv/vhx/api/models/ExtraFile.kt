package tv.vhx.api.models

import com.valrebex.player.ott.models.Item

/**
 * A file that comes with an item (a PDF, an image...), opened from its URL.
 */
data class ExtraFile(
    override val id: Long = 0,
    override val title: String? = null,
    override val url: String? = null,
    override val description: String? = null
) : Item
