package tv.vhx.util.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.view.ViewGroup
import tv.vhx.BaseFragment
import tv.vhx.util.ConnectivityHelper

/**
 * A screen that lays a "no connection" overlay over its content while the device is offline: when
 * the connection drops while the screen is started, or when the screen shows it after a failed
 * load. The overlay goes when the connection comes back or a retry finds it back.
 */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {

    private var networkErrorView: NetworkErrorView? = null

    private val connectivityManager: ConnectivityManager?
        get() = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    /** Called on a connectivity thread; the overlay is changed on the main thread. */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // post runs the update on the main thread; with no view (after onDestroyView) it is
            // dropped.
            view?.post { hideNoNetworkOverlay() }
        }

        override fun onLost(network: Network) {
            view?.post {
                // onLost is per network, and another network may still carry traffic; the overlay
                // shows only when no access is left.
                if (!ConnectivityHelper.hasNetworkAccess) showNoNetworkOverlay()
            }
        }
    }

    /**
     * The view the overlay covers; the whole screen unless a subclass names a part of it.
     */
    open fun getNoNetworkOverlayContainer(): ViewGroup? = view as? ViewGroup

    override fun onStart() {
        super.onStart()
        val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
        // Paired with the unregister in onStop, so updates come only while started; the one
        // callback object must not be registered twice.
        connectivityManager?.registerNetworkCallback(request, networkCallback)
    }

    override fun onStop() {
        connectivityManager?.unregisterNetworkCallback(networkCallback)
        super.onStop()
    }

    override fun onDestroyView() {
        // The overlay belonged to the old view tree; while one is held, showNoNetworkOverlay
        // returns early, so a new view would never get its own.
        networkErrorView = null
        super.onDestroyView()
    }

    /**
     * Shows the overlay, once: a second call keeps the one shown.
     */
    fun showNoNetworkOverlay() {
        if (networkErrorView != null) return
        val container = getNoNetworkOverlayContainer() ?: return
        networkErrorView = NetworkErrorView(container.context).also { errorView ->
            errorView.showOnContainer(container)
            errorView.setOnRetryButtonListener {
                // A retry with no access yet leaves the overlay up.
                if (ConnectivityHelper.hasNetworkAccess) hideNoNetworkOverlay()
            }
        }
    }

    fun hideNoNetworkOverlay() {
        networkErrorView?.dismiss()
        networkErrorView = null
    }
}
