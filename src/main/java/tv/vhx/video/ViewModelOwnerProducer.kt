package tv.vhx.video

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the view model store owner for the `viewModels()` delegate.
 */
class ViewModelOwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner
) : () -> ViewModelStoreOwner {
    /**
     * The owner is produced anew on each call; nothing is cached here.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer()
}
