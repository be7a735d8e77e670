package tv.vhx.ui.item

/**
 * What an item was reached from: a collection (itself inside a [parent] maybe, as a season in its
 * series) at the position [itemIndex].
 */
sealed class ContextParent(val id: Long, val itemIndex: Int?, val parent: ContextParent?) {

    /**
     * Up next follows the parent the video was opened from.
     */
    fun toUpNextContext(): UpNextContext = when (this) {
        is Collection -> UpNextContext(id, UpNextType.Collection)
    }

    sealed class Collection(id: Long, itemIndex: Int?, parent: ContextParent?) : ContextParent(id, itemIndex, parent) {

        class Series(id: Long, itemIndex: Int?, parent: ContextParent?) : Collection(id, itemIndex, parent)

        class Season(id: Long, itemIndex: Int?, parent: ContextParent?) : Collection(id, itemIndex, parent)
    }
}
