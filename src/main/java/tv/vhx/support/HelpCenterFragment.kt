/*
 * Hosts the help-center article list and reacts to the shared view model's load results.
 * onViewCreated wires the toolbar, list padding and contact button, and subscribes to load errors
 * and to the first sections list before calling loadArticles. Opening an article first caches it
 * through the view model, then launches the article screen. articleToOpen holds that pending id so
 * the network-error overlay's retry and the toolbar can act on it, and the overlay exists only
 * while errorView is non-null.
 */
package tv.vhx.support

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.databinding.FragmentHelpCenterBinding
import tv.vhx.extension.onClick
import tv.vhx.extension.updateListPadding
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NetworkErrorView
import zendesk.support.guide.ViewArticleActivity

/**
 * Displays the help center articles grouped by section
 */
class HelpCenterFragment : Fragment() {

    private var _binding: FragmentHelpCenterBinding? = null

    /**
     * This throws if read before onCreateView has set _binding.
     */
    private val binding: FragmentHelpCenterBinding get() = _binding!!

    /**
     * The model is scoped to the activity, so other users of activityViewModels in that activity
     * share this instance.
     */
    private val model: HelpCenterViewModel by activityViewModels()

    private val isShowingNetworkOverlay: Boolean
        get() = errorView != null

    private var errorView: NetworkErrorView? = null

    /**
     * This is the id of an article whose loading is in progress or has failed. It is cleared once
     * the article opens or the overlay is hidden, and the toolbar and retry check it to choose
     * their action.
     */
    private var articleToOpen: Long? = null

    companion object {
        fun newInstance(openContactSupport: Boolean = false): HelpCenterFragment {
            return HelpCenterFragment().apply {
                arguments = Bundle().apply {
                    // onViewCreated reads this back, and openContactSupport resets it to false.
                    putBoolean("OPEN_CONTACT_SUPPORT", openContactSupport)
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentHelpCenterBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.toolbar.setNavigationOnClickListener {
            // When articleToOpen is set, the toolbar back button does not unwind up the stack,
            // but simply removes the error overlay
            articleToOpen?.let { hideNoNetworkOverlay() } ?: run { activity?.onBackPressed() }
        }

        binding.helpCenterArticleList.apply {
            scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            clipToPadding = false
            updateListPadding(this, VHXApplication.res.configuration)
        }

        binding.contactSupportButton.onClick {
            ZendeskHelper.openContactSupport(requireContext())
        }

        // Each error creates the overlay if needed and stops its retry spinner.
        model.loadErrorLiveData.observe(viewLifecycleOwner) {
            showNoNetworkOverlay()
            binding.loadingView.visibility = View.GONE
        }

        // Only the first sections list builds the adapter, and later values are ignored. A null
        // value would throw at the !! below.
        model.helpCenterSectionsLiveData.observeOnce(viewLifecycleOwner) { sections ->
            binding.helpCenterArticleList.layoutManager = SafeLinearLayoutManager(context)
            binding.helpCenterArticleList.adapter = HelpCenterAdapter(sections!!) { openArticle(it) }
            binding.loadingView.visibility = View.GONE
            hideNoNetworkOverlay()
        }

        model.loadArticles()

        arguments?.apply {
            val openContactSupport = getBoolean("OPEN_CONTACT_SUPPORT", false)
            if (openContactSupport) {
                openContactSupport()
            }
        }

    }

    override fun onResume() {
        super.onResume()
        if (view?.visibility == View.VISIBLE) {
            AnalyticsClient.sendScreenEvent(Screen.HELP_CENTER)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateListPadding(binding.helpCenterArticleList, newConfig)
    }

    fun openContactSupport() {
        context?.let {
            ZendeskHelper.openContactSupport(it)
        }
        // Don't reopen "Contact support" when the view is created again
        arguments?.putBoolean("OPEN_CONTACT_SUPPORT", false)
    }

    /**
     * The loading indicator appears only when the error overlay is absent, since the overlay shows
     * its own loading state.
     */
    private fun openArticle(articleId: Long) {
        articleToOpen = articleId
        if (binding.helpCenterArticleList == null) return
        if (!isShowingNetworkOverlay) {
            binding.loadingView.post { binding.loadingView.visibility = View.VISIBLE }
        }

        // The first value the cache LiveData delivers counts as success, so the overlay and
        // pending id are cleared before the article activity starts.
        model.cacheArticle(articleId).observeOnce(viewLifecycleOwner) {
            hideNoNetworkOverlay()
            binding.loadingView.visibility = View.GONE
            articleToOpen = null

            // Article loaded, open it up
            ViewArticleActivity.builder(articleId)
                .withContactUsButtonVisible(false)
                .show(binding.helpCenterArticleList.context)
        }
    }

    @Synchronized
    private fun showNoNetworkOverlay() {
        // The overlay is created and attached to the container only once, so repeated errors reuse
        // it. stopLoading ends any spinner that onNetworkRetry started.
        binding.helpCenterArticleList.context?.let { ctx ->
            if (!isShowingNetworkOverlay) {
                errorView = NetworkErrorView(ctx)
                errorView?.showOnContainer(binding.container)
                errorView?.setOnRetryButtonListener { onNetworkRetry() }
            }

            errorView?.stopLoading()
        }
    }

    @Synchronized
    private fun hideNoNetworkOverlay() {
        // Once articleToOpen is cleared here, the toolbar's navigation button goes back again
        // instead of only dismissing the overlay.
        errorView?.dismiss()
        errorView = null
        articleToOpen = null
    }

    private fun onNetworkRetry() {
        // A pending article is retried on its own, and otherwise the whole section list is
        // requested again.
        errorView?.startLoading()
        articleToOpen?.let { openArticle(it) } ?: run { model.loadArticles() }
    }
}

/**
 * Observes this [LiveData] and handles only the first value delivered to the observer.
 *
 * @param lifecycleOwner The LifecycleOwner the observer is bound to
 * @param action The closure processing the received value
 */
private fun <T> LiveData<T>.observeOnce(lifecycleOwner: LifecycleOwner, action: (result: T) -> Unit) =
    observe(lifecycleOwner, object : Observer<T> {
        // The observer removes itself before calling action, so action runs only once for this
        // observer even if it makes the LiveData emit again.
        override fun onChanged(value: T) {
            removeObserver(this)
            action(value)
        }
    })
