package tv.vhx.comment

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Helper class that facilitates acquisition of CreationExtras objects, leveraging
 * the owner's HasDefaultViewModelProviderFactory objects, or an arbitrary supplied producer.
 *
 * @param extrasProducer an optional producer of creation extras that overrides infrastructure defaults
 * @param ownerDelegate the ViewModelStoreOwner to be used by [ViewModelLazy]
 */
internal class ViewModelExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {

    /**
     * Order of precedence: supplied extras first, then the owner's default extras, then
     * CreationExtras.Empty. A supplied producer returning its extras wins even if the owner has
     * defaults.
     */
    override fun invoke(): CreationExtras {
        return extrasProducer?.invoke()
            ?: (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelCreationExtras
            ?: CreationExtras.Empty
    }
}
