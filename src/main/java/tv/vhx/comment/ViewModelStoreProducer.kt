package tv.vhx.comment

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Helper class that facilitates acquisition of an owner's ViewModelStore
 *
 * @param ownerDelegate the ViewModelStoreOwner to be used by [ViewModelLazy]
 */
internal class ViewModelStoreProducer(
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelStore {
    /**
     * Reading the lazy value resolves the owner at this point, so the owner must be available when
     * the store is first requested.
     */
    override fun invoke(): ViewModelStore {
        return ownerDelegate.value.viewModelStore
    }
}
