package tv.vhx.api.models.product

import java.util.Date

/**
 * A product sold before its content is out: [enabled] while on sale so, until [releaseDate] when
 * the date is known.
 */
data class PreOrder(
    val enabled: Boolean = false,
    val releaseDate: Date? = null
)
