/*
 * Hosts a purchases grid as the main content of a leanback browse screen. When its view is created
 * it binds the library layout, puts a TvItemsGridFragment for the purchases collection into the
 * layout's container, and then tells the browse host through its main fragment adapter that the
 * view exists. The binding is valid only between onViewCreated and onDestroyView, while the
 * adapter and grid fragment are each built lazily once per fragment instance.
 */
package tv.vhx.tv.home.purchases

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.TvItemsGridFragment

import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.FragmentTvLibraryBinding
import tv.vhx.tv.home.NoScaleMainFragmentAdapter
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tvod.PurchasesManager

class TvPurchasesFragment : Fragment(R.layout.fragment_tv_library), BrowseSupportFragment.MainFragmentAdapterProvider {
    private var _binding: FragmentTvLibraryBinding? = null

    /**
     * Throws if read before onViewCreated or after onDestroyView, because the backing field is
     * null outside that window.
     */
    private val binding: FragmentTvLibraryBinding
        get() = _binding!!

    private val fragmentAdapter by lazy { NoScaleMainFragmentAdapter(this) }

    private val gridFragment: TvItemsGridFragment by lazy {
        TvItemsGridFragment.newInstance(
            title = getString(R.string.general_your_purchases_title_text),
            screen = Screen.PURCHASES,
            contentType = ItemsPagingSourceFactory.ContentType.Collection(PurchasesManager.COLLECTION_ID),
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        _binding = FragmentTvLibraryBinding.bind(view)

        childFragmentManager.beginTransaction()
            .replace(binding.fragmentContainer.id, gridFragment)
            .setReorderingAllowed(true)
            .commit()

        // Runs after the grid transaction is queued, so the host is told only once the container
        // has its content assigned.
        fragmentAdapter.fragmentHost.notifyViewCreated(fragmentAdapter)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not held past the view's lifetime.
        _binding = null
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return fragmentAdapter
    }
}
