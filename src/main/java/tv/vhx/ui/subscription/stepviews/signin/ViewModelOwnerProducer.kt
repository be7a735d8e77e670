package tv.vhx.ui.subscription.stepviews.signin

import androidx.lifecycle.ViewModelStoreOwner

/**
 * Supplies the [ViewModelStoreOwner] used by the fragment's viewModels delegate.
 *
 * ==============================================================================================
 *
 * Fornece o [ViewModelStoreOwner] usado pelo delegate viewModels do fragment.
 */
internal class ViewModelOwnerProducer(private val ownerProducer: () -> ViewModelStoreOwner) :
    () -> ViewModelStoreOwner by ownerProducer
