package tv.vhx.ui.item

import android.os.Parcel
import android.os.Parcelable
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.isPreorder

/**
 * What an item was reached from: a collection (itself inside a [parent] maybe, as a season in its
 * series) or a product, at the position [itemIndex] of its [itemsTotal] items.
 */
sealed class ContextParent(val id: Long, var itemIndex: Int?, val parent: ContextParent?) : Parcelable {

    /**
     * Not a constructor parameter: only [copy] and the parcel creator set it, and every [from]
     * leaves it null.
     */
    var itemsTotal: Int? = null

    /** The kind of parent, as [from] reads it back. */
    abstract val type: String

    /**
     * Up next follows the parent the video was opened from.
     */
    fun toUpNextContext(): UpNextContext = when (this) {
        is Collection -> UpNextContext(id, UpNextType.Collection)
        is Product -> UpNextContext(id, UpNextType.Product)
    }

    sealed class Collection(id: Long, itemIndex: Int?, parent: ContextParent?) : ContextParent(id, itemIndex, parent) {

        class Series(id: Long, itemIndex: Int?, parent: ContextParent?) : Collection(id, itemIndex, parent) {
            override val type: String get() = SERIES
        }

        class Season(id: Long, itemIndex: Int?, parent: ContextParent?) : Collection(id, itemIndex, parent) {
            override val type: String get() = SEASON
        }

        class Category(id: Long, itemIndex: Int?, parent: ContextParent?, val featured: Boolean = false) : Collection(id, itemIndex, parent) {
            override val type: String get() = if (featured) FEATURED_CATEGORY else CATEGORY
        }

        /** A movie or a playlist. */
        class Other(id: Long, itemIndex: Int?, parent: ContextParent?) : Collection(id, itemIndex, parent) {
            override val type: String get() = COLLECTION
        }
    }

    /**
     * A null [isPreorder] means unknown, and [type] treats it as a plain product.
     */
    class Product(id: Long, itemIndex: Int?, parent: ContextParent?, val isPreorder: Boolean? = null) : ContextParent(id, itemIndex, parent) {
        override val type: String get() = if (isPreorder == true) PREORDER_PRODUCT else PRODUCT
    }

    /** [item], reached from this parent. */
    fun <T : Item> context(item: T): ItemContext<T> = ItemContext(item, this)

    /**
     * This parent with another position in its list, as for a video no longer reached from there.
     */
    fun copy(itemIndex: Int? = this.itemIndex, itemsTotal: Int? = this.itemsTotal): ContextParent = when (this) {
        is Collection.Series -> Collection.Series(id, itemIndex, parent)
        is Collection.Season -> Collection.Season(id, itemIndex, parent)
        is Collection.Category -> Collection.Category(id, itemIndex, parent, featured)
        is Collection.Other -> Collection.Other(id, itemIndex, parent)
        is Product -> Product(id, itemIndex, parent, isPreorder)
    }.also { it.itemsTotal = itemsTotal }

    /**
     * Parents hold no file descriptors, so no content flags are reported.
     */
    override fun describeContents(): Int = 0

    /**
     * Written in the order [CREATOR] reads back: type, id, index, total, then the parent, which
     * nests this same format for each level up.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeLong(id)
        // writeValue keeps a null index or total, which a plain writeInt could not.
        dest.writeValue(itemIndex)
        dest.writeValue(itemsTotal)
        dest.writeParcelable(parent, flags)
    }

    /**
     * These strings go into parcels and are read back by [from]; renaming one makes parents in a
     * saved parcel come back as null.
     */
    companion object {
        private const val SERIES = "series"
        private const val SEASON = "season"
        private const val CATEGORY = "category"
        private const val FEATURED_CATEGORY = "featured_category"
        private const val COLLECTION = "collection"
        private const val PRODUCT = "product"
        private const val PREORDER_PRODUCT = "preorder_product"

        /** The parent that [item]'s own children are listed under; null for an item that has none. */
        fun from(item: Item, parent: ContextParent? = null): ContextParent? = when (item) {
            is tv.vhx.api.models.collection.Collection -> when (item.type) {
                // A category built from an item is never featured; only a parent rebuilt from
                // FEATURED_CATEGORY is.
                CollectionType.SERIES -> Collection.Series(item.id, null, parent)
                CollectionType.SEASON -> Collection.Season(item.id, null, parent)
                CollectionType.CATEGORY -> Collection.Category(item.id, null, parent)
                else -> Collection.Other(item.id, null, parent)
            }
            is OTTProduct -> Product(item.id, null, parent, item.isPreorder())
            else -> null
        }

        /** The parent of the children of [itemContext]'s item, under the item's own parent. */
        fun from(itemContext: ItemContext<*>): ContextParent? = from(itemContext.item, itemContext.parent)

        /** A parent rebuilt from its [type], as [ContextParent.type] gives it; the title is not kept. */
        fun from(id: Long, title: String?, type: String, parent: ContextParent? = null): ContextParent? = when (type) {
            SERIES -> Collection.Series(id, null, parent)
            SEASON -> Collection.Season(id, null, parent)
            // The featured and pre-order flags travel only inside the type string, so the rebuilt
            // parent keeps them.
            CATEGORY, FEATURED_CATEGORY -> Collection.Category(id, null, parent, type == FEATURED_CATEGORY)
            COLLECTION -> Collection.Other(id, null, parent)
            // A product rebuilt here has [Product.isPreorder] true or false, never null; [type]
            // reads false and null the same.
            PRODUCT, PREORDER_PRODUCT -> Product(id, null, parent, type == PREORDER_PRODUCT)
            else -> null
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<ContextParent?> {
            override fun createFromParcel(source: Parcel): ContextParent? {
                // A missing type reads as empty, which [from] turns into a null parent rather than
                // an exception.
                val type = source.readString().orEmpty()
                val id = source.readLong()
                val itemIndex = source.readValue(Int::class.java.classLoader) as Int?
                val itemsTotal = source.readValue(Int::class.java.classLoader) as Int?
                val parent = source.readParcelable<ContextParent>(ContextParent::class.java.classLoader)
                // [from] leaves the position empty, so the index and total read above are set back
                // afterwards.
                return from(id, null, type, parent)?.also {
                    it.itemIndex = itemIndex
                    it.itemsTotal = itemsTotal
                }
            }

            override fun newArray(size: Int): Array<ContextParent?> = arrayOfNulls(size)
        }
    }
}
