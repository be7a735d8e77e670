/*
 * Hosts the TV home screen and serves as the app's navigation controller. Fragments are hidden and
 * shown inside one back stack, and key, motion and back events go to the visible fragment on top.
 * Deep-link intents from onCreate and onNewIntent pass through DeepLinkHelper into onDeepLink.
 * That clears gate screens and the back stack, shows a loading dialog and fetches the linked item;
 * the success callback then dismisses the dialog and navigates once clearNavigationStack's delayed
 * pops have run. All Rx subscriptions share compositeDisposable, which onStop clears, so fetches
 * still pending at that point are disposed.
 */
package tv.vhx.tv.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.viewModels
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.billing.BillingViewModel
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.showForcedSignOutError
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.stackTag
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.BaseTvActivity
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.explore.TvBrowseViewModel
import tv.vhx.tv.home.library.TvLibraryFragment
import tv.vhx.tv.home.library.TvLibraryViewModel
import tv.vhx.tv.home.search.TvSearchFragment
import tv.vhx.tv.home.settings.TVDiagnosticsFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.product.tv.TvPurchaseProductFragment
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper

class TvHomeActivity : BaseTvActivity(), NavigationController {

    companion object {
        /**
         * The order matters because navigateToFragment passes these as enter, exit, popEnter and
         * popExit, so back navigation uses the fast fades.
         */
        val NAV_ANIMATIONS = intArrayOf(
                R.anim.fade_in,
                R.anim.fade_out,
                R.anim.fade_in_fast,
                R.anim.fade_out_fast
        )
        /**
         * dismissSplashScreen uses this value as the fade length and SPLASH_SCREEN_DURATION as the
         * start delay. With the defaults, the splash stays fully opaque for 3000 ms and then fades
         * over 400 ms.
         */
        var SPLASH_ANIM_DELAY = 400L
        var SPLASH_SCREEN_DURATION = 3000L
        var CLOSE_DETAILS_DELAY = 500L
    }

    override fun getLayoutContentId(): Int = R.layout.activity_tv_main

    /**
     * This is null whenever the content fragment is not a TvHomeFragment, so every caller goes
     * through safe calls.
     */
    private val homeFragment: TvHomeFragment?
        get() = contentFragment as? TvHomeFragment

    private var loadingDialog: LoadingDialog? = null
    /**
     * Holds the BillingViewModel object itself, with no constructor call; the activity only
     * forwards resume and activity-result callbacks to it.
     */
    private val billingViewModel = BillingViewModel
    /**
     * Runs clearNavigationStack's staggered pops and its end action on the main thread, where
     * fragment transactions must happen.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())
    /**
     * It is cleared rather than disposed in onStop, so it stays usable and takes new subscriptions
     * after the next start.
     */
    private var compositeDisposable = CompositeDisposable()

    override fun onStart() {
        super.onStart()
        // The splash is removed from its parent when the fade ends, so later starts find no splash
        // view and do nothing.
        dismissSplashScreen()
    }

    override fun instantiateContentFragment(): Fragment = TvHomeFragment()

    /**
     * The steps run in a fixed order: gate screens are popped and the stack is cleared before the
     * loading dialog appears, and only then does the fetch start. Each fetch's callbacks dismiss
     * that dialog again.
     */
    private fun prepareAndDeepLink(activity: TvHomeActivity, deepLinkFunction: () -> Unit) {
        VHXApplication.preferences.browsingEnabled = true

        activity.findSubscriptionFragment()?.let {
            if (it.isAdded) {
                activity.supportFragmentManager.popBackStackAllowingStateLoss()
            }
        }
        activity.clearNavigationStack()
        activity.showLoadingDialog()

        deepLinkFunction()
    }

    /**
     * The cases are tested top to bottom, so the most specific link wins. For example,
     * collectionId 5 with videoId 9 opens the collection with the video, videoId alone starts
     * playback, and a null or empty parameter set returns false with nothing changed.
     */
    fun onDeepLink(deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null): Boolean {
        when {
            deepLinkParameters?.collectionId != null && deepLinkParameters.videoId != null ->
                prepareAndDeepLink(this) {
                    fetchAndOpenCollectionAndVideo(
                        deepLinkParameters.collectionId!!,
                        deepLinkParameters.videoId!!,
                        deepLinkParameters.contextParent
                    )
                }

            deepLinkParameters?.collectionId != null ->
                prepareAndDeepLink(this) {
                    fetchAndOpenCollection(
                        deepLinkParameters.collectionId!!,
                        deepLinkParameters.contextParent
                    )
                }

            deepLinkParameters?.videoId != null ->
                prepareAndDeepLink(this) {
                    fetchAndOpenVideo(deepLinkParameters)
                }

            deepLinkParameters?.liveEventId != null ->
                prepareAndDeepLink(this) {
                    fetchAndOpenLiveEvent(deepLinkParameters.liveEventId!!)
                }

            else -> return false
        }
        return true
    }

    /**
     * The new intent is passed straight to handleIntent; setIntent afterwards makes later
     * getIntent calls see it too.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
        setIntent(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passing null instead of savedInstanceState stops the framework restoring fragments from
        // a previous instance, so the activity always starts from a fresh content fragment.
        super.onCreate(null)

        if (VHXApplication.preferences.firstTimeLaunchingApp()) {
            AnalyticsClient.sendEvent(PlatformEventType.INSTALL)
        }

        handleIntent(intent)
        // Both view models are scoped to the activity and are refreshed on every creation,
        // including recreation.
        viewModels<TvBrowseViewModel>().value.refresh()
        viewModels<TvLibraryViewModel>().value.refresh()

        // A forced sign-out is shown only when the stored refresh token carries the invalid_token
        // marker. Observed once, with the activity's lifecycle, so a token update shows it once.
        RestClient.invalidRefreshTokenLiveData.observe(this) {
            if (VHXApplication.preferences.privateOAuthToken?.refreshToken == RestClient.INVALID_TOKEN) {
                showForcedSignOutError(this, forcedSignOutAction(this))
            }
        }
    }

    private fun handleIntent(intent: Intent) {
        // onDeepLink is passed as the callback that receives the parsed parameters.
        DeepLinkHelper.handleIntent(intent, null, this::onDeepLink)
    }

    /**
     * Clearing the field lets showLoadingDialog create a new dialog later, and calling this when
     * no dialog exists is harmless.
     */
    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * The response is only used as a success signal. Playback is opened with the id from the link,
     * and 0 is used when that id is missing.
     */
    private fun fetchAndOpenVideo(deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null) {
        if (deepLinkParameters != null) {
            BrandInteractor.siteApiClient.video(deepLinkParameters.videoId ?: 0L)
                .get()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    dismissLoadingDialog()

                    clearNavigationStack {
                        navigateToFragment(
                            TvPlaybackFragment(
                                deepLinkParameters.videoId ?: 0L,
                                deepLinkParameters.contextParent,
                                false,
                                deepLinkParameters
                            )
                        )
                    }
                }, { throwable ->
                    dismissLoadingDialog()
                    // On failure, the user is left on the stack that prepareAndDeepLink already
                    // cleared.
                    debugLog("API Error: ${throwable.message}")
                }).addToContainer(compositeDisposable)
        }
    }

    private fun fetchAndOpenLiveEvent(liveEventId: Long) {
        // REMOTE fetch priority is requested so the live event's latest video comes from the
        // server.
        BrandInteractor.siteApiClient.liveEvent(liveEventId).get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ liveEvent ->
                dismissLoadingDialog()
                // When the event has no latest video, the dialog is still dismissed but no
                // navigation follows.
                liveEvent?.latestVideo?.let { video ->
                    clearNavigationStack {
                        navigateToFragment(TvPlaybackFragment(video.id))
                    }
                }
            }, { throwable ->
                dismissLoadingDialog()
                debugLog("API Error: ${throwable.message}")
            }).addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollection(collectionId: Long, contextParent: ContextParent?) {
        // The fetched collection is not used. The details screen gets a new Collection that
        // carries only the id, together with the link's context parent.
        BrandInteractor.siteApiClient.collection(
            collectionId
        ).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissLoadingDialog()

                clearNavigationStack {
                    navigateToFragment(
                        TvItemDetailsFragment.newInstance(
                            ItemContext(Collection().apply { id = collectionId }, contextParent)
                        )
                    )
                }
            }, { throwable ->
                dismissLoadingDialog()
                debugLog("API Error: ${throwable.message}")
            }).addToContainer(compositeDisposable)
    }

    private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long, contextParent: ContextParent?) {
        BrandInteractor.siteApiClient.collection(
            collectionId
        ).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                dismissLoadingDialog()

                clearNavigationStack {
                    navigateToFragment(
                        TvItemDetailsFragment.newInstanceForDeepLink(
                            collectionId,
                            videoId,
                            contextParent
                        )
                    )
                }
            }, { throwable ->
                dismissLoadingDialog()
                debugLog("API Error: ${throwable.message}")
            }).addToContainer(compositeDisposable)
    }

    /**
     * Every delay is measured from the moment of posting, not from the previous pop.
     * fragmentDelays holds 250 for each playback or collection details fragment, and endAction
     * waits for their sum. For example, with 3 back-stack entries, one playback fragment and one
     * details fragment: delays are [250, 250], so pops 0 and 2 run at once, pop 1 at 250 ms and
     * endAction at 500 ms. With no entries and no such fragments, endAction is still posted and
     * runs asynchronously.
     */
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        val backStackCount = supportFragmentManager.backStackEntryCount
        var delay = 0L

        // playback and collection details fragments get an extra delay
        val fragmentDelays = supportFragmentManager.fragments
            .filter { it is TvPlaybackFragment || it is CollectionDetailsFragment }
            .asReversed()
            .map { fragment ->
                if (fragment is TvPlaybackFragment ||
                    fragment is CollectionDetailsFragment) 250L
                else 0L
            }

        // pop every back stack entry
        for (i in 0 until backStackCount) {
            val delayMs =
                when (i) {
                    0 -> 0L // the first pop gets no delay
                    in 0 until fragmentDelays.size -> fragmentDelays[i]
                    else -> 0L
                }

            popBackStackHandler.postDelayed({
                supportFragmentManager.popBackStackAllowingStateLoss()
            }, delayMs)
        }

        fragmentDelays.forEach { delay += it }
        popBackStackHandler.postDelayed({
            endAction()
        }, delay)
    }

    /**
     * Fragments are searched in the order they were added, skipping any that are already being
     * removed.
     */
    private fun findSubscriptionFragment(): GateFragment? =
            supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }

    /**
     * Only one loading dialog exists at a time, so repeated deep links do not stack dialogs.
     */
    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // The last fragment that isn't hidden is treated as the one on screen. Focus is moved only
        // when it holds none, so D-pad input doesn't stay with a fragment hidden beneath it.
        supportFragmentManager.fragments.lastOrNull { !it.isHidden }?.let { topFragment ->
            if (topFragment.view?.findFocus() == null) {
                // remove focus from the other fragments
                supportFragmentManager.fragments.filter { it != topFragment }.forEach {
                    it.view?.findFocus()?.clearFocus()
                }

                // set focus on top fragment
                topFragment.view?.requestFocus()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        billingViewModel.onResume(this)

        // Each step starts only after the previous one succeeds. The two-argument callback
        // receives both the result and any error, so failures are dropped without reaching the
        // global Rx error handler.
        VimeoOTTApiClient.SiteApiClient(Branded.siteId)
            .subscriptions()
            .flatMap { AccessApiClient.updateUserPermissions() }
            .flatMap { AccessApiClient.updateSiteConfig() }
            .subscribe({ _, _ -> })
            .addTo(compositeDisposable)

        // AppOpened is sent on every resume and AppClosed on every pause, so each time another
        // activity covers this one, a close/open pair is logged.
        AnalyticsClient.sendEvent(BigPictureEvent.AppOpened(null))
    }

    override fun onPause() {
        super.onPause()

        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
    }

    override fun onStop() {
        super.onStop()
        compositeDisposable.clear()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Billing results come back through this activity, so they are forwarded to the billing
        // object.
        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val currentFragment = supportFragmentManager.fragments.last()

        // On the home screen with its headers hidden, Back first slides the headers back in rather
        // than popping or leaving.
        if (currentFragment is TvHomeFragment && !currentFragment.isShowingHeaders) {
            currentFragment.startHeadersTransition(true)
        } else {
            // The home fragment's last child gets notified when it is the library, before the
            // default back handling runs.
            val fragment = homeFragment?.childFragmentManager?.fragments?.last()

            if (fragment is TvLibraryFragment) {
                fragment.onReturn()
            }
            super.onBackPressed()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Search, purchase and diagnostics screens get the key first, and the activity's default
        // handling runs only when they return false.
        return when (val fragment = topFragment()) {
            is TvSearchFragment ->
                fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

            is TvPurchaseProductFragment ->
                fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

            is TVDiagnosticsFragment ->
                fragment.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event)

            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean {
        // Only a visible playback fragment receives generic motion events; otherwise the method
        // returns false without calling super.
        val videoFragment =
            supportFragmentManager.fragments.lastOrNull { it is TvPlaybackFragment && !it.isHidden } as? TvPlaybackFragment
        return videoFragment?.onGenericMotionEvent(event) ?: false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val dispatcher =
                supportFragmentManager.fragments.lastOrNull {
                    it is KeyEventDispatcher && !it.isHidden
                } as? KeyEventDispatcher
        // The Elvis operator binds tighter than ||, so this reads as (dispatch result or false) ||
        // super. Super runs only when no visible dispatcher exists or the dispatcher returns
        // false.
        return dispatcher?.dispatch(event) ?: false || super.dispatchKeyEvent(event)
    }

    /**
     * Helper to check the top fragment accounting for child fragments
     */
    private fun topFragment(): Fragment? {
        // Only one level of children is checked. For the home fragment this yields its last child
        // instead of the home fragment itself.
        val fragment = supportFragmentManager.fragments.lastOrNull() ?: return null
        return fragment.childFragmentManager.fragments.lastOrNull() ?: fragment
    }

    private fun dismissSplashScreen(duration: Long = SPLASH_ANIM_DELAY) {
        // A splash view that is missing or no longer visible is left untouched.
        findViewById<View?>(R.id.splashscreen)?.let { splash ->
            if (splash.visibility == View.VISIBLE) {
                splash.animate().apply {
                    alpha(0f)
                    setDuration(duration)
                    startDelay = SPLASH_SCREEN_DURATION
                    withEndAction {
                        (splash.parent as? ViewGroup)?.removeView(splash)
                    }
                }
            }
        }
    }

    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // startActivity runs inside map, so an ActivityNotFoundException it throws reaches
        // onErrorResumeNext like any upstream error. Each branch there ends in a success value,
        // which is why subscribe is called without an error handler.
        asyncIntent.map { startActivity(it) }.onErrorResumeNext { throwable ->
            when (throwable) {
                is ExtraFileController.ExtraFileAccessDeniedException -> {
                    // An access-denied error becomes a gate action, and the resulting navigation
                    // target is followed.
                    GateAction.Factory(BrandInteractor.siteApiClient).from(throwable.accessDenied)
                        .map(gateActionNavigation(throwable)).map(::navigateTo)
                }

                is ActivityNotFoundException -> {
                    VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                    Single.just(Unit)
                }

                else -> {
                    // Unexpected errors are logged only while online; offline users see a
                    // connection toast instead.
                    if (ConnectivityHelper.hasNetworkAccess) {
                        AnalyticsClient.logException(throwable)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }

                    Single.just(Unit)
                }
            }; }.subscribe().addTo(compositeDisposable)
    }

    private fun getFragmentTag(fragment: Fragment): String {
        // The tag decides whether navigateToFragment reuses a fragment. Gate and step fragments
        // share a stackTag, so navigating there again re-shows the existing instance. Other
        // fragments get a per-instance tag from their hash code and are always added fresh.
        // TvodGateFragment is matched first, so it gets a per-instance tag rather than the shared
        // GateFragment one.
        return when (fragment) {
            is TvodGateFragment -> "${fragment.stackTag}_${fragment.hashCode()}"
            is GateFragment -> fragment.stackTag
            is StepFragment -> fragment.stackTag
            else -> "${fragment.javaClass.name}_${fragment.hashCode()}"
        }
    }

    private fun isProductDetailsFragment(fragment: Fragment): Boolean {
        val fragmentArguments = if (fragment is TvItemDetailsFragment) fragment.arguments else null
        return fragment is TvItemDetailsFragment &&
                fragmentArguments != null &&
                FragmentBundleHelper.isItemType(
                    fragmentArguments, TvItemDetailsFragment.ITEM, OTTProduct::class, PurchasedProduct::class
                )
    }

    @Suppress("SameParameterValue")
    override fun navigateToFragment(
        destination: Fragment,
        fragmentTag: String?,
        overrideAnimations: IntArray?
    ) {
        // An explicit tag from the caller takes priority over the derived one.
        val tag = fragmentTag ?: getFragmentTag(destination)

        // Nothing is committed while the activity is finishing.
        if (!isFinishing) {
            supportFragmentManager.beginTransaction().apply {
                setCustomAnimations(
                        NAV_ANIMATIONS[0],
                        NAV_ANIMATIONS[1],
                        NAV_ANIMATIONS[2],
                        NAV_ANIMATIONS[3]
                )
            }.also { transaction ->
                supportFragmentManager.fragments.filterNot { it.isHidden }.forEach { transaction.hide(it) }

                val destinationContainer = when (destination) {
                    is GateFragment -> if (destination !is TvodGateFragment) R.id.gate_container  else R.id.container
                    else -> R.id.container
                }

                val existingFragment = supportFragmentManager.findFragmentByTag(tag)

                // When a fragment already has this tag, it is shown again (undoing the hide above)
                // and destination is not added. Otherwise destination is added under the tag.
                if (existingFragment == null || transaction.show(existingFragment) == null) {
                    transaction.add(destinationContainer, destination, tag)
                }

                // Every navigation pushes one back-stack entry named by the tag, which
                // clearNavigationStack later pops entry by entry.
                transaction.addToBackStack(tag)
                transaction.setReorderingAllowed(true)
                transaction.commit()
            }
        }
    }

    override fun showDialog(dialog: DialogFragment) {
        // Dialogs are tagged with their class name.
        dialog.show(supportFragmentManager, dialog.javaClass.name)
    }

    override fun navigateTo(target: NavigationTarget) {
        super.navigateTo(target)
    }

    /**
     * Returns false both when there is no home fragment and when setSelectedTab returns -1.
     */
    fun navigateToTab(tabId: Long): Boolean =
            (homeFragment?.setSelectedTab(tabId) ?: -1) != -1
}
