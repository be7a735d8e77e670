package tv.vhx.api.models.product

import com.valrebex.player.ott.models.Item
import java.text.DateFormat
import java.util.Date
import tv.vhx.api.models.item.Thumbnail

/**
 * A product of the site (TVOD): a set of items one buys or rents.
 */
open class OTTProduct : Item {
    override var id: Long = 0
    override var title: String? = null
    override val description: String? = null
    override val url: String? = null
    val thumbnail: Thumbnail? = null
    val itemsCount: Int = 0
    val trailerVideoId: Long? = null
    /**
     * Never null: a product without pre-order data reads as not on pre-order.
     */
    val preOrder: PreOrder = PreOrder()

    /**
     * How long a rental may be watched; null when the API gave none.
     */
    val rentalAccessPeriodDays: Int? = null
}

/**
 * What a rental lasts when the API gives no period.
 */
private const val DEFAULT_RENTAL_ACCESS_PERIOD_DAYS = 2

/**
 * A pre-order whose release date has passed is no longer one.
 */
fun OTTProduct.isPreorder(now: Date = Date()): Boolean =
    preOrder.enabled && preOrder.releaseDate?.after(now) != false

/**
 * The release date in the device's long date format; null when the date is not known.
 */
fun OTTProduct.getFormattedReleaseDate(): String? =
    preOrder.releaseDate?.let { DateFormat.getDateInstance(DateFormat.LONG).format(it) }

/**
 * Only a null period falls back to 2 days; a given 0 stays 0.
 */
fun OTTProduct.getRentalAccessPeriodInDays(): Int = rentalAccessPeriodDays ?: DEFAULT_RENTAL_ACCESS_PERIOD_DAYS
