package tv.vhx.ui.subscription.stepviews.signin

import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Supplies the creation extras: those from [extrasProducer] if available, otherwise the
 * owner's default extras, otherwise empty extras.
 *
 * ==============================================================================================
 *
 * Fornece os creation extras: os de [extrasProducer] se disponíveis, senão os extras
 * padrão do owner, senão extras vazios.
 */
internal class ViewModelCreationExtrasProducer(
    private val extrasProducer: (() -> CreationExtras)?,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> CreationExtras {

    override fun invoke(): CreationExtras {
        // A caller-supplied extras producer always wins, even when the owner has its own defaults;
        // the owner is only resolved when no producer was given.
        return extrasProducer?.invoke() ?: ownerDelegate.value.let { owner ->
            if (owner is HasDefaultViewModelProviderFactory) {
                owner.defaultViewModelCreationExtras
            } else {
                // Owners without a default factory provide no extras, so an empty set is used
                // instead of failing.
                CreationExtras.Empty
            }
        }
    }
}
