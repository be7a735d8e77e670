package tv.vhx.comment

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

/**
 * Helper class that facilitates acquisition of ViewModel factories, leveraging
 * the owner's HasDefaultViewModelProviderFactory objects, when present.
 *
 * @param fragment a reference to this fragment to fall back to, if no owner objects are acquired
 * @param ownerDelegate the ViewModelStoreOwner to be used by [ViewModelLazy]
 */
internal class ViewModelFactoryProducer(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>
) : () -> ViewModelProvider.Factory {

    /**
     * Owners without HasDefaultViewModelProviderFactory fall back to this fragment's default
     * factory, so a factory is always returned; the owner is resolved on first call.
     */
    override fun invoke(): ViewModelProvider.Factory {
        return (ownerDelegate.value as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
            ?: fragment.defaultViewModelProviderFactory
    }
}
