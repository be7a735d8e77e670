/*
 * Lazily supplies a ViewModelProvider.Factory by asking the fragment's hosting activity for its
 * default factory on each call.
 */
package tv.vhx.tv.home.search

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

/**
 * Supplies the hosting activity's default [ViewModelProvider.Factory].
 */
internal class ActivityViewModelFactoryProvider(
    private val fragment: Fragment
) : Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory {
        // requireActivity throws IllegalStateException while the fragment is detached, so invoke
        // must run only after attachment.
        return fragment.requireActivity().defaultViewModelProviderFactory
    }
}
