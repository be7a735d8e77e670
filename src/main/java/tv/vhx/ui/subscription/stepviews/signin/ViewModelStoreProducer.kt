package tv.vhx.ui.subscription.stepviews.signin

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the [ViewModelStore] of the lazily resolved owner.
 *
 * ==============================================================================================
 *
 * Fornece o [ViewModelStore] do owner resolvido de forma lazy.
 */
internal class ViewModelStoreProducer(private val ownerDelegate: Lazy<ViewModelStoreOwner>) :
    () -> ViewModelStore {

    override fun invoke(): ViewModelStore {
        // Reading value resolves the lazy owner on first call, so the owner is not looked up until
        // a store is actually requested.
        return ownerDelegate.value.viewModelStore
    }
}
