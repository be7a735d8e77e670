/*
 * Hosts the home screen: a tab bar switching four tab fragments, with detail pages, gates, a
 * metadata search panel and dialogs added on top through the activity's fragment back stack.
 * Creation stacks a splash screen, sometimes over a welcome gate, picks the start tab and hands
 * the launch intent to DeepLinkHelper, whose callback clears the back stack on a timed handler
 * before opening a target. navigateToFragment decides whether to reuse or pop existing pages, then
 * navigateTo commits and stamps the time that onBackPressed checks. Authentication observers are
 * rebuilt on each resume and cleared on pause, and Rx subscriptions share one container that
 * onStop clears.
 */
package tv.vhx.home

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.postDelayed
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.commit
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.mediarouter.app.MediaRouteButton
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.bigpicture.BigPictureEvent
import tv.vhx.api.analytics.deepLinkIntegrations
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.billing.BillingViewModel
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionDetailsFragment
import tv.vhx.controllers.ExtraFileController
import tv.vhx.controllers.PurchasesController
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.GateAction
import tv.vhx.dialog.LoadingDialog
import tv.vhx.dialog.getSubscriptionExpiredDialog
import tv.vhx.dialog.showManageDevicesDialog
import tv.vhx.dialog.showSessionEndedDialog
import tv.vhx.extension.applyTheme
import tv.vhx.extension.addToContainer
import tv.vhx.extension.debugLog
import tv.vhx.extension.getStackTag
import tv.vhx.extension.guaranteeDownloadUtilWasInitialized
import tv.vhx.extension.orZero
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.setMargins
import tv.vhx.firebase.VHXFirebaseMessagingService
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.ListsFragment
import tv.vhx.lists.ListsPagerAdapter
import tv.vhx.navigation.NavigationAnimation
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.support.ZendeskActivity
import tv.vhx.tv.home.OttDialog
import tv.vhx.tvod.TvodDetailsFragment
import tv.vhx.ui.SplashScreenFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.GateFragment
import tv.vhx.ui.access.LaunchAnimation
import tv.vhx.ui.access.ParentalGateFragment
import tv.vhx.ui.access.RoadblockGateFragment
import tv.vhx.ui.access.SsoManager
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.access.WelcomeGateFragment
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.DeepLinkHelper
import tv.vhx.util.Device
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.offlineContentApi
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailsFragment
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.PlayerMediaSessionHandler

/**
 * Implements NavigationController, so other screens route through navigateToFragment,
 * navigateToAsyncIntent and showDialog here. The player base class supplies playerService and the
 * cast session callbacks overridden below.
 */
class HomeActivity : VimeoOttPlayerActivity(), NavigationController {
    /**
     * Each tab fragment is created once with the activity. It is added to tab_content_container,
     * tagged with the tab item's name, only the first time navigateToTab selects its tab. Later
     * selections show or hide this same instance.
     */
    private val browseFragment = BrowseFragment()
    val searchFragment = SearchFragment()
    private val listsFragment = ListsFragment()
    private val profileFragment = ProfileFragment()

    private val compositeDisposable = CompositeDisposable()
    /**
     * Main-looper handler on which clearNavigationStack queues its timed pops. onSaveInstanceState
     * drops every pending message on it.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())
    /**
     * A set, so registering the same fragment twice keeps a single entry. It is filled on resume
     * and by navigateTo, and emptied on pause.
     */
    private val authenticationObservers = mutableSetOf<AuthenticationObserver>()
    private var onTryPlayAgainListener: VideoDetailsFragment.OnTryAgainListener? = null
    private var loadingDialog: LoadingDialog? = null
    private val billingViewModel = BillingViewModel

    /**
     * Sign-in state as last seen by this activity. onSignInCompleted reads it before updating it,
     * to detect a change from signed out to signed in.
     */
    private var isAuthenticated = false
    /**
     * Kept so the MANAGE_DEVICES_CANCEL result can show the same concurrent-viewing dialog again.
     * It is reset to null on try-again, on cancel, or after a successful device sign-out.
     */
    private var concurrentViewingDialog: OttDialog? = null

    /**
     * Wall-clock time in milliseconds of the last navigateTo commit. onBackPressed ignores presses
     * that come within BACK_DISABLED_DURATION of it.
     */
    private var lastFragmentCommit = 0L
    /**
     * Tag, a HomeTabBarItem name, of the tab fragment currently shown. It is set only after the
     * tab transaction commits, so visibleTabFragment keeps returning the old tab while that
     * transaction is pending.
     */
    private var visibleTabFragmentTag: String? = null
    private var gateFragmentLaunchAnimation: LaunchAnimation? = null

    /**
     * Non-null only on Android 13 and later when notification permission was denied at creation.
     * It is cleared after a grant, which makes showPushPermissionDialogIfNeeded stop prompting.
     */
    private var pushPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Screen that triggered the last prompt, reused to tag the accepted or closed analytics event.
     */
    private var pushPermissionScreen: Screen? = null

    /**
     * Looked up on every access rather than cached, so it reflects whatever fragment the layout
     * holds now; null if there is none.
     */
    private val homeTabBarFragment: HomeTabBarFragment?
        get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment

    private val visibleTabFragment: BaseFragment?
        get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

    /**
     * Computed on first use, once the activity is attached, rather than during construction.
     */
    private val defaultStatusBarColor by lazy { ThemeManager.getStatusBarColor(this) }
    private val settingsStatusBarColor by lazy { ThemeManager.getAppBackgroundColor(this) }
    private val isDefaultStatusBarLight: Boolean by lazy { ThemeManager.isDefaultStatusBarColorLight(this) }

    /**
     * Logged-in users never see the welcome gate. Otherwise the brand policy decides, and with
     * first_launch the gate shows until isBrowsingEnabled becomes true. That happens, for example,
     * when a deep link arrives or when the roadblock gate is left with back.
     */
    private val shouldShowWelcomeGate: Boolean
        get() {
            val shouldShow: Boolean
            if (VHXApplication.preferences.isLoggedIn) {
                shouldShow = false
            } else {
                when (Branded.welcomeGatePolicy) {
                    Branded.WelcomeGatePolicy.never -> shouldShow = false
                    Branded.WelcomeGatePolicy.always -> shouldShow = true
                    Branded.WelcomeGatePolicy.first_launch -> shouldShow = !VHXApplication.preferences.isBrowsingEnabled
                }
            }

            return shouldShow
        }

    // region Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is applied before setContentView so that the inflated views pick up its
        // attributes.
        applyTheme(this)
        setContentView(R.layout.activity_home)
        // Content draws behind the system bars; the insets listener below pushes it back with
        // margins.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The top inset comes from all system bars and the bottom only from the navigation bar.
        // Both are applied as margins on the container, and the listener returns insets reduced by
        // those amounts so children do not pad a second time. With a 24 px status bar and a 48 px
        // nav bar, the container gets margins of 24 and 48, and its children see zero on those
        // edges.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById<View>(R.id.container)) { view, insets ->
            val top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top
            val bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
            view.setMargins(top = top, bottom = bottom)
            insets.inset(0, top, 0, bottom)
        }

        // The welcome gate is committed before the splash screen. Both sit in gate_container, with
        // the splash on top and popped first.
        if (shouldShowWelcomeGate) {
            showWelcomeGate()
        }

        showSplashScreen()

        // Seeds the signed-in state that onSignInCompleted compares against.
        isAuthenticated = VHXApplication.preferences.isLoggedIn

        // Handles a deep link that launched the activity; onNewIntent covers links that arrive
        // while it is running.
        handleIntent(intent, searchFragment)

        setUpTabBar(savedInstanceState)

        // Refreshes the user's list once at creation; errors are only logged.
        UserController.withMyListManager {
            refresh()
                .subscribe({
                    //Success
                }, { error ->
                    debugLog(this, "[ERROR] Fetching my list: ${error.message}")
                })
                .addToContainer(compositeDisposable)
        }

        // This must run before setupBackStackChangeListener. With the never policy, browsing is
        // then already enabled and the timed first-display path is taken.
        if (Branded.welcomeGatePolicy == Branded.WelcomeGatePolicy.never) VHXApplication.preferences.isBrowsingEnabled = true

        setFragmentResultListeners()
        setupBackStackChangeListener()
        // Called from onCreate because registerForActivityResult has to be registered before the
        // activity is started.
        registerForPushNotificationsPermission()

        startDownloadService()
    }

    /**
     * Calls browseFragment.onFirstDisplay once per call of this method. If browsing is not yet
     * allowed, a back-stack listener waits until a change, such as a gate being popped, finds
     * browsing enabled or the user logged in; it then unregisters itself before calling. Otherwise
     * the call waits until the activity is resumed and then for the splash duration, 1500 ms by
     * default.
     */
    private fun setupBackStackChangeListener() {
        if (!VHXApplication.preferences.isBrowsingEnabled) {
            val listener = object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    if (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn) {
                        supportFragmentManager.removeOnBackStackChangedListener(this)
                        browseFragment.onFirstDisplay()
                    }
                }
            }

            supportFragmentManager.addOnBackStackChangedListener(listener)
        } else {
            lifecycleScope.launchWhenResumed {
                delay(SPLASH_SCREEN_DURATION)
                browseFragment.onFirstDisplay()
            }
        }
    }

    private fun startDownloadService() {
        // On newer Android versions, starting a background service can throw
        // IllegalStateException. The fallback starts the service in the foreground instead. If
        // that also fails, the first exception is logged and the download utilities are set up
        // without the service.
        try {
            DownloadService.start(this, OfflineVideoDownloadService::class.java)
        } catch (e: IllegalStateException) {
            try {
                DownloadService.startForeground(this, OfflineVideoDownloadService::class.java)
            } catch (ex: Exception) {
                AnalyticsClient.logException(e)
                guaranteeDownloadUtilWasInitialized(this)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Each deep-link integration is initialised on every start, with onDeepLink as its
        // callback.
        deepLinkIntegrations.forEach { integration ->
            integration.init(this, this::onDeepLink)
        }
    }

    override fun onResume() {
        super.onResume()

        billingViewModel.onResume(this)
        // The splash is removed after a delay measured from resume, not from creation.
        hideSplashScreenIfVisible()

        LegacyDatabaseMigration.migrate { }

        // Observers are collected again on every resume because onPause clears the set.
        registerAuthenticationObservers()

        // Download toasts are allowed only while this activity is in the foreground; onPause turns
        // them off.
        DLManager.isToastAllowed = true

        // Update user permissions, site config and search filters
        AccessApiClient.updateUserPermissions()
            .flatMap { AccessApiClient.updateSiteConfig() }
            .flatMap { VimeoOTTApiClient.SiteApiClient(Branded.siteId).subscriptions() }
            .flatMap { BrandInteractor.siteApiClient.searchApi.filters() }
            .subscribe { filtersResponse, _ ->
                filtersResponse?.let { VHXApplication.preferences.hasSearchFilters = filtersResponse.filters.isNotEmpty() }
            }
            .addTo(compositeDisposable)

        // Observed with the activity as lifecycle owner, so values arrive only while it is
        // started. LiveData ignores the repeat registration when onResume runs again with the same
        // observer and owner.
        RestClient.invalidRefreshTokenLiveData.observe(this, invalidRefreshTokenObserver)

        AnalyticsClient.sendEvent(BigPictureEvent.AppOpened(null))
    }

    /**
     * Reacts only when the stored refresh token equals RestClient.INVALID_TOKEN; other emissions
     * are ignored. The session-ended dialog gets signOut as one action. Its other action calls
     * signOut and then opens the support activity with an article ID read from a string resource.
     * A non-numeric resource gives a null ID extra.
     */
    private val invalidRefreshTokenObserver = Observer<String> {
        if (VHXApplication.preferences.privateOAuthToken?.refreshToken != RestClient.INVALID_TOKEN) {
            return@Observer
        }

        showSessionEndedDialog(this, this::signOut) {
            signOut()
            // launch Zendesk activity with supplied article ID (if one exists)
            val articleId = getString(R.string.zendesk_session_ended_article_id).toLongOrNull()
            Intent(this, ZendeskActivity::class.java).apply {
                putExtra(ZendeskActivity.ARTICLE_ID, articleId)
                startActivity(this)
            }
        }
    }

    override fun onPause() {
        super.onPause()

        // Clearing here pairs with the re-registration in onResume.
        unregisterAuthenticationObservers()

        DLManager.isToastAllowed = false

        AnalyticsClient.sendEvent(BigPictureEvent.AppClosed)
    }

    override fun onStop() {
        // clear disposes the current subscriptions but, unlike dispose, keeps the container usable
        // for those added on the next resume.
        compositeDisposable.clear()
        super.onStop()
    }

    override fun onDestroy() {
        billingViewModel.onDestroy()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Pending timed pops from clearNavigationStack are dropped before state is saved, so none
        // of them runs against a saved FragmentManager.
        popBackStackHandler.removeCallbacksAndMessages(null)
        outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)
        // Saved under CURRENT_TAB_TAG so that setUpTabBar can reselect the same tab after
        // recreation.
        outState.putString(CURRENT_TAB_TAG, homeTabBarFragment?.selectedTabItem?.name)
        super.onSaveInstanceState(outState)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The new intent is handled before setIntent, so getIntent returns it only afterwards.
        handleIntent(intent, searchFragment)
        setIntent(intent)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // SsoManager receives the request code together with a lambda that signs out and restarts
        // the app, which covers the SSO sign-out started in signOut.
        SsoManager.onActivityResult(requestCode) {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }

        billingViewModel.onActivityResult(requestCode, resultCode, data)
    }

    // endregion

    // region Push notifications logic

    private fun registerForPushNotificationsPermission() {
        // Below Android 13, notification permission is granted at install, so the token is sent at
        // once. From 13 on, a launcher is registered only when the permission is currently denied,
        // and the prompt itself is left to showPushPermissionDialogIfNeeded. When the permission
        // is already granted on 13 or later, nothing is sent from here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
        } else if (ContextCompat.checkSelfPermission(VHXApplication.context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED) {
            pushPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
                    // Dropping the launcher after a grant makes later prompt requests return
                    // early.
                    pushPermissionLauncher = null
                    AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_ACCEPTED, pushPermissionScreen)
                } else {
                    AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_CLOSED, pushPermissionScreen)
                }
            }
        }
    }

    /**
     * Does nothing unless a launcher was registered and not yet cleared by a grant. A denied
     * prompt keeps the launcher, so callers can ask again. With userRequest false, the prompt is
     * skipped while the system asks for a rationale to be shown.
     */
    fun showPushPermissionDialogIfNeeded(userRequest: Boolean = false, screen: Screen) {
        //If notification permission request was postponed this object should be != null
        if (pushPermissionLauncher == null)
            return

        //we should show permission dialog if:
        // 1. the system does not ask for a permission rationale
        // 2. necessary permission is still absent but it was requested by the user manually
        if ((userRequest || !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pushPermissionScreen = screen
            AnalyticsClient.sendEvent(PlatformEventType.NOTIFICATION_PROMPT_TRIGGERED, screen)
            pushPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // endregion

    // region Deep Link

    /**
     * Returns true if the parameters contain a target to open.
     */
    private fun onDeepLink(deepLinkParameters: DeepLinkHelper.DeepLinkParameters? = null): Boolean {
        // Targets are checked in priority order: collection plus video opens the collection
        // focused on the video, then collection alone, then video alone, then live event. Only the
        // first match runs, so parameters with both liveEventId and videoId open the video. Each
        // match goes through onDeepLinkPrepareAnd, so the open call runs later on the main thread,
        // after this has returned true.
        val collectionId = deepLinkParameters?.collectionId
        val videoId = deepLinkParameters?.videoId
        val liveEventId = deepLinkParameters?.liveEventId

        when {
            collectionId != null && videoId != null -> onDeepLinkPrepareAnd(this) { openCollectionAndVideo(collectionId, videoId) }
            collectionId != null -> onDeepLinkPrepareAnd(this) { openCollection(deepLinkParameters) }
            videoId != null -> onDeepLinkPrepareAnd(this) { openVideo(deepLinkParameters) }
            liveEventId != null -> onDeepLinkPrepareAnd(this) { openLiveEvent(liveEventId) }
            else -> return false
        }

        return true
    }

    private fun openVideo(params: DeepLinkHelper.DeepLinkParameters? = null) {
        dismissLoadingDialog()
        // A missing ID falls back to 0, and the tag is the string form of the ID.
        val videoId = params?.videoId ?: 0L
        navigateToFragment(VideoDetailsFragment.newInstance(videoId, params?.contextParent, params), params?.videoId.toString())
    }

    private fun openCollection(params: DeepLinkHelper.DeepLinkParameters? = null) {
        dismissLoadingDialog()
        val collectionId = params?.collectionId ?: 0L
        navigateToFragment(CollectionDetailsFragment.newInstance(collectionId, deepLinkParameters = params), params?.collectionId.toString())
    }

    private fun openCollectionAndVideo(collectionId: Long, videoId: Long) {
        dismissLoadingDialog()
        navigateToFragment(CollectionDetailsFragment.newInstance(collectionId, videoId), collectionId.toString())
    }

    private fun openLiveEvent(liveEventId: Long) {
        dismissLoadingDialog()
        navigateToFragment(VideoDetailsFragment.newInstanceForLiveEvent(liveEventId, null))
    }

    /**
     * Prepares for a deep-link target in four steps: mark browsing enabled, pop a gate if one is
     * showing, show the loading dialog on the main thread, and clear the back stack. Once clearing
     * finishes, runnable is scheduled after 1700 ms (1500 + 200 with default values) if the splash
     * fragment is still present, and immediately otherwise. Each open method then dismisses the
     * loading dialog.
     */
    private fun onDeepLinkPrepareAnd(activity: HomeActivity, runnable: Runnable) {
        // we have a deep link so signify we're in Browsing state
        VHXApplication.preferences.isBrowsingEnabled = true

        // pop subscription gate fragment if it's already visible
        activity.findSubscriptionFragment()?.let {
            // Pops only the topmost entry, and only when the gate is attached.
            if (it.isAdded) activity.supportFragmentManager.popBackStackAllowingStateLoss()
        }

        // present loading dialog and clean back-stack
        AndroidSchedulers.mainThread().scheduleDirect { activity.showLoadingDialog() }
        activity.clearNavigationStack {
            val delay = if (activity.supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG) != null) (SPLASH_SCREEN_DURATION + 200L) else 0L
            AndroidSchedulers.mainThread().scheduleDirect(runnable, delay, TimeUnit.MILLISECONDS)
        }
    }

    // endregion

    // region Loading dialog

    private fun showLoadingDialog() {
        // Only one loading dialog exists at a time; repeated calls keep the first one.
        if (loadingDialog == null) loadingDialog = LoadingDialog.show(this)
    }

    private fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        // Setting it to null lets the next showLoadingDialog create a new dialog.
        loadingDialog = null
    }

    // endregion

    // region Splash screen

    private fun showWelcomeGate() {
        // allowStateLoss lets this commit run even after state has been saved. The gate is tagged
        // and stacked under its stackTag.
        supportFragmentManager.commit(allowStateLoss = true) {
            LaunchAnimation.FADE.applyToTransaction(this )

            val gateFragment = WelcomeGateFragment()
            add(R.id.gate_container, gateFragment, gateFragment.getStackTag())
            addToBackStack(gateFragment.getStackTag())
            setReorderingAllowed(true)
        }
    }

    private fun showSplashScreen() {
        val splashScreen = SplashScreenFragment()
        supportFragmentManager.commit(allowStateLoss = true) {
            LaunchAnimation.FADE.applyToTransaction(this )
            // SPLASH_SCREEN_TAG serves as both the fragment tag and the back-stack name. That lets
            // hideSplashScreenIfVisible pop exactly this entry and lets onDeepLinkPrepareAnd
            // detect it.
            add(R.id.gate_container, splashScreen, SPLASH_SCREEN_TAG)
            addToBackStack(SPLASH_SCREEN_TAG)
            setReorderingAllowed(true)
        }
    }

    private fun hideSplashScreenIfVisible() {
        val fragment = supportFragmentManager.findFragmentByTag(SPLASH_SCREEN_TAG)
        if (fragment != null) {
            // Posted with a delay of SPLASH_SCREEN_DURATION. If state has been saved by then,
            // takeUnless yields null and the pop is skipped. POP_BACK_STACK_INCLUSIVE removes the
            // splash entry and every entry added above it.
            VHXApplication.uiHandler.postDelayed({
                try {
                    supportFragmentManager.takeUnless { it.isStateSaved }
                        ?.popBackStack(SPLASH_SCREEN_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                } catch (e: Exception) {
                    AnalyticsClient.logException(e)
                }
            }, SPLASH_SCREEN_DURATION)
        }
    }

    // endregion

    @Synchronized
    fun navigateToTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        // Synchronized on the activity. If the tab's fragment is not found, pending transactions
        // are executed once and the lookup is repeated, so an add that was just committed is seen.
        var nextTabFragment: BaseFragment? = (supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment)
        if (nextTabFragment == null) {
            supportFragmentManager.executePendingTransactions()
            nextTabFragment = (supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment)
        }

        // Three cases. With no visible tab yet, a bare transaction starts. Reselecting the visible
        // tab pops its child back stack from the first entry inclusive, returning it to its root,
        // and commits nothing; this pop is skipped if the child manager has saved its state.
        // Otherwise the visible tab is hidden in the new transaction.
        val transaction: FragmentTransaction? = when {
            visibleTabFragment == null -> supportFragmentManager.beginTransaction()
            nextTabFragment == visibleTabFragment -> {
                visibleTabFragment?.childFragmentManager?.let { childFragmentManager ->
                    if (!childFragmentManager.isStateSaved) {
                        if (childFragmentManager.backStackEntryCount > 0) {
                            val firstBackStackEntry = childFragmentManager.getBackStackEntryAt(0)
                            childFragmentManager.popBackStack(firstBackStackEntry.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        }
                    }
                }
                return
            }
            else -> visibleTabFragment?.let { supportFragmentManager.beginTransaction().hide(it) }
        }

        transaction?.apply {
            setCustomAnimations(R.anim.fade_in_fast, R.anim.fade_out_fast)
            setReorderingAllowed(true)

            // The profile tab uses the settings colours; every other tab restores the defaults.
            if (homeTabBarItem == HomeTabBarFragment.HomeTabBarItem.PROFILE) {
                updateStatusBarColor(useSettingsStatusBarColor = true)
            } else {
                updateStatusBarColor(false)
            }

            // show next tab if it's been added, else add it
            nextTabFragment?.let { show(it) } ?: run {
                val fragment = when (homeTabBarItem) {
                    HomeTabBarFragment.HomeTabBarItem.BROWSE -> browseFragment
                    HomeTabBarFragment.HomeTabBarItem.SEARCH -> searchFragment
                    HomeTabBarFragment.HomeTabBarItem.LISTS -> listsFragment
                    HomeTabBarFragment.HomeTabBarItem.PROFILE -> profileFragment
                }

                add(R.id.tab_content_container, fragment, homeTabBarItem.name)
            }

            // The tag is updated after commit, so visibleTabFragment points at the old tab until
            // the swap is done.
            runOnCommit {
                visibleTabFragmentTag = homeTabBarItem.name
            }

            commitAllowingStateLoss()
        }
    }

    fun selectTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    fun setOnTryAgainListener(onTryAgainListener: VideoDetailsFragment.OnTryAgainListener) {
        onTryPlayAgainListener = onTryAgainListener
    }

    fun removeOnTryAgainListener() {
        onTryPlayAgainListener = null
    }

    /**
     * With SSO, sign-out goes through the provider's activity and finishes in onActivityResult; if
     * no intent is returned, nothing happens. Without SSO, the app signs out and restarts
     * immediately.
     */
    fun signOut() {
        if (VHXApplication.preferences.ssoEnabled) {
            val signOutIntent = SsoManager.signOutIntent(this)
            if (signOutIntent != null) startActivityForResult(signOutIntent, SsoManager.SIGN_OUT_REQUEST_CODE)
        } else {
            VHXApplication.signOut()
            VHXApplication.restart(this)
        }
    }

    /**
     * Keeps the player when a VideoDetailsFragment is the visible fragment; otherwise removes it
     * before the base class ends the session.
     */
    override fun onSessionEnding() {
        // Remove video player when no VideoDetailsFragment is visible
        val videoDetailsFragment = supportFragmentManager.findFragment<VideoDetailsFragment>()
        if (videoDetailsFragment == null || !isFragmentVisible(videoDetailsFragment)) {
            VHXApplication.player.removeVideoPlayer()
        }

        super.onSessionEnding()
    }

    /**
     * Wires tab selection to navigateToTab and selects the tab saved in state. It falls back to
     * BROWSE when nothing was saved or the saved name yields no item.
     */
    private fun setUpTabBar(savedInstanceState: Bundle?) {
        homeTabBarFragment?.apply {
            setOnTabSelectedListener(this@HomeActivity::navigateToTab)
            selectTabItem(savedInstanceState?.getString(CURRENT_TAB_TAG)?.let { HomeTabBarFragment.HomeTabBarItem.findByName(it) } ?: HomeTabBarFragment.HomeTabBarItem.BROWSE)
            // Badge updates come from the Lists badge stream. While the Lists tab shows its
            // offline page, the badge stays hidden; otherwise each emission shows or hides it.
            // Errors are ignored.
            NotificationBadgeManager.getBadgeObservable(HomeTabBarFragment.HomeTabBarItem.LISTS)?.let { observable ->
                observable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { },
                        onNext = {
                            val tabFragment = visibleTabFragment
                            if (tabFragment is ListsFragment && tabFragment.selectedTab == ListsPagerAdapter.Tab.OFFLINE) {
                                hideNotificationBadge(HomeTabBarFragment.HomeTabBarItem.LISTS)
                            } else if (it) {
                                showNotificationBadge(HomeTabBarFragment.HomeTabBarItem.LISTS)
                            } else {
                                hideNotificationBadge(HomeTabBarFragment.HomeTabBarItem.LISTS)
                            }
                        }
                    )
                    .addToContainer(compositeDisposable)
            }
        }
    }

    /**
     * Returns the action bar height, plus the cast mini controller's height when that view is
     * visible. For example, 56 + 64 = 120 px with the controller showing, and 56 without it.
     */
    fun getTabBarHeight(): Int = supportFragmentManager.findFragmentById(R.id.castMiniController)?.view
        .let { castMiniController ->
            if (castMiniController != null && castMiniController.visibility == View.VISIBLE) Device.actionBarHeight + castMiniController.height
            else Device.actionBarHeight
        }

    /**
     * Queues one popBackStack per current back-stack entry on popBackStackHandler, then endAction
     * after the sum of the delays. There is one 250 ms delay for each VideoDetailsFragment or
     * CollectionDetailsFragment currently added, indexed by entry. With 3 entries and 2 such
     * fragments, delays is [250, 250]. Pops then run at 0 ms (entry 0), 250 ms (entry 1) and 0 ms
     * (entry 2, which has no delay at that index), and endAction runs at 500 ms.
     */
    private fun clearNavigationStack(endAction: () -> Unit = {}) {
        val backStackEntryCount = supportFragmentManager.backStackEntryCount
        val delays: List<Long> = (supportFragmentManager.fragments.filter { fragment -> fragment is VideoDetailsFragment || fragment is CollectionDetailsFragment }
            .map { 250L }).asReversed()

        for (i in 0 until backStackEntryCount) {
            val delay = if (i == 0) 0L else delays.getOrNull(i) ?: 0L
            popBackStackHandler.postDelayed(delay) {
                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        }

        popBackStackHandler.postDelayed(delays.sum()) {
            endAction()
        }
    }

    private fun handleIntent(intent: Intent, searchFragment: SearchFragment) {
        DeepLinkHelper.handleIntent(intent, searchFragment, this::onDeepLink)
    }

    /**
     * Picks a gate. A signed-out user gets the sign-up auth gate for free content, or the
     * roadblock otherwise. A signed-in user gets the subscription gate, or the resume-association
     * step while receipt data is still unsent. When sign-up is disabled and the user is signed in,
     * the subscription-expired dialog replaces any gate.
     */
    @Deprecated("Use a Router and a [NavigationController] to launch gates")
    fun launchAccessGate(launchAnimation: LaunchAnimation = LaunchAnimation.FADE, forFreeContent: Boolean = false) {
        if (Branded.disableSignUp && VHXApplication.preferences.isLoggedIn) {
            getSubscriptionExpiredDialog().show(supportFragmentManager)
            return
        }

        gateFragmentLaunchAnimation = launchAnimation

        val gateFragment: GateFragment = if (!VHXApplication.preferences.isLoggedIn) {
            if (forFreeContent) AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP) else RoadblockGateFragment()
        } else {
            if (VHXApplication.preferences.unsentReceiptData == null) SubscriptionGateFragment() else {
                AuthGateFragment.newInstance(AuthGateFragment.FirstStep.RESUME_ASSOCIATION)
            }
        }

        // navigateToFragment refuses this gate if another gate is already showing.
        navigateToFragment(gateFragment, gateFragment.getStackTag(), launchAnimation.animationArray)
    }

    /**
     * Matches any GateFragment that is not being removed, such as a roadblock or auth gate, not
     * only the subscription gate.
     */
    private fun findSubscriptionFragment() = supportFragmentManager.fragments.filterIsInstance<GateFragment>().firstOrNull { !it.isRemoving }

    /**
     * Permissions are refreshed first. The callback then runs whether the refresh succeeded or
     * failed, and decides on UserController.isSubscriber.
     */
    fun launchSubscriptionGateIfNeeded(launchAnimation: LaunchAnimation = LaunchAnimation.FADE) {
        if (VHXApplication.preferences.isLoggedIn) {
            AccessApiClient.updateUserPermissions()
                .subscribe { _, _ ->
                    if (UserController.isSubscriber) {
                        if (!Branded.disableSignUp) {
                            launchAccessGate(launchAnimation)
                        } else {
                            getSubscriptionExpiredDialog().show(supportFragmentManager)
                        }
                    }
                }
                .addTo(compositeDisposable)
        }
    }

    /**
     * Returns whether the given fragment is the currently visible fragment.
     */
    fun isFragmentVisible(fragment: Fragment): Boolean = fragment == visibleFragment

    /**
     * Walks the back stack from startIndex downwards and returns the fragment of the first entry
     * that is a BaseFragment other than fragment. Entries without such a fragment are skipped. If
     * none qualifies, it returns the visible tab fragment. With entries [details, gate] and
     * fragment = gate, index 1 is skipped and details is returned.
     */
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? = when {
        startIndex >= 0 -> supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(startIndex).name)?.takeIf { targetFragment ->
            targetFragment is BaseFragment && targetFragment != fragment
        } ?: findFragmentBehind(fragment, startIndex - 1)

        else -> visibleTabFragment
    }

    /**
     * The fragment of the top back-stack entry, found by using the entry name as a tag. With an
     * empty stack (index -1), it is the visible tab fragment.
     */
    private val visibleFragment: Fragment?
        get() = when (val index = supportFragmentManager.backStackEntryCount - 1) {
            -1 -> visibleTabFragment
            else -> supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(index).name)
        }

    /**
     * The top back-stack entry gets the first chance through BaseFragment.onBackPressed and is
     * dropped from the authentication observers either way. If it does not handle the press, it is
     * popped, and leaving the roadblock gate this way enables browsing. With an empty back stack,
     * an open metadata search panel, which is never on the back stack, is removed with a
     * slide-down. Otherwise the visible tab fragment may handle the press, and if it does not, the
     * activity finishes.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Ignore back presses right after a fragment commit
        if (System.currentTimeMillis() - lastFragmentCommit < BACK_DISABLED_DURATION) {
            return
        }

        val backStackEntryCount = supportFragmentManager.backStackEntryCount

        val metadataSearchFragment = supportFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG)

        if (backStackEntryCount > 0) {
            val fragment = supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(backStackEntryCount - 1).name)
            val backHandled = (fragment as? BaseFragment)?.onBackPressed() ?: false

            (fragment as? AuthenticationObserver)?.let { unregisterAuthenticationObserver(it) }

            if (!backHandled) {
                if (fragment is RoadblockGateFragment) {
                    VHXApplication.preferences.isBrowsingEnabled = true
                }

                supportFragmentManager.popBackStackAllowingStateLoss()
            }
        } else if (metadataSearchFragment != null) {
            supportFragmentManager.beginTransaction()
                    .setCustomAnimations(0, R.anim.push_down_out, 0, 0)
                    .remove(metadataSearchFragment)
                    .commit()
        } else {
            val fragment = visibleFragment as? BaseFragment
            val backHandled = fragment?.onBackPressed() ?: false
            if (!backHandled)
                finish()
        }
    }

    /**
     * A single listener, keyed on OttDialog.CONCURRENT_VIEW and bound to this activity's
     * lifecycle, dispatches on the action string in the result bundle.
     */
    private fun setFragmentResultListeners() {
        /**
         * Fragment result listener for handling concurrent viewing actions
         **/
        supportFragmentManager.setFragmentResultListener(OttDialog.CONCURRENT_VIEW, this) { _, result ->
            when (result.getString(OttDialog.ACTION_KEY)) {
                OttDialog.ACTION_MANAGE_DEVICES -> showManageDevicesDialog(this@HomeActivity)
                OttDialog.ACTION_TRY_AGAIN -> {
                    concurrentViewingDialog = null
                    onTryPlayAgainListener?.onTryPlayAgain()
                }
                OttDialog.MANAGE_DEVICES_SIGN_OUT -> {
                    // Revokes the other devices' tokens. Success dismisses the dialog and retries
                    // playback. Failure keeps the dialog open with its loading hidden and shows a
                    // connection toast.
                    AccessApiClient.revokeOtherDevicesToken()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeBy(
                            onSuccess = {
                                //Success - dismiss and try play again
                                (supportFragmentManager.findFragmentByTag(OttDialog.getStackTag()) as? DialogFragment)?.dismiss()
                                onTryPlayAgainListener?.onTryPlayAgain()
                                concurrentViewingDialog = null
                            },
                            onError = {
                                //Error - hide loading and show a toast
                                (supportFragmentManager.findFragmentByTag(OttDialog.getStackTag()) as? OttDialog)?.hideLoading()
                                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                            })
                        .addTo(compositeDisposable)
                }

                OttDialog.ACTION_CANCEL -> {
                    concurrentViewingDialog = null
                }

                OttDialog.DEVICE_LIMIT -> {
                    // -1 marks a missing count and is turned into null, so a count of 3 stays 3
                    // and an absent value becomes null.
                    val concurrentDeviceCount = result.getInt(OttDialog.DEVICE_LIMIT, -1)
                        .let { deviceCount -> if (deviceCount != -1) deviceCount else null }
                    val contentId = result.getLong(OttDialog.VIDEO_ID)
                    val isTrailer = result.getBoolean(OttDialog.IS_TRAILER)

                    // For trailers, pop the back stack down to the source fragment before showing the dialog
                    if (isTrailer) result.getString(OttDialog.SOURCE_TAG)?.let { sourceTag ->
                        supportFragmentManager.popBackStack(sourceTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }

                    // The dialog is shown only when no fragment with its tag exists, so repeated
                    // results do not stack copies.
                    concurrentViewingDialog = OttDialog.newInstanceForConcurrentDialog(concurrentDeviceCount, contentId, isTrailer)

                    concurrentViewingDialog?.let {
                        if (supportFragmentManager.findFragmentByTag(it.getStackTag()) == null) it.show(supportFragmentManager, it.getStackTag())
                    }
                }

                // Re-shows the dialog kept from the last DEVICE_LIMIT result; nothing happens if
                // it has already been reset to null.
                OttDialog.MANAGE_DEVICES_CANCEL -> concurrentViewingDialog?.let { it.show(supportFragmentManager, it.getStackTag()) }
            }
        }
    }

    /**
     * Starts the intent emitted by [asyncIntent]. An access-denied error opens the matching gate,
     * other errors show a toast or are logged to analytics.
     */
    override fun navigateToAsyncIntent(asyncIntent: Single<Intent>) {
        // Every error path resolves to Unit, so the chain never reaches an error in subscribe.
        // Access-denied errors are mapped to a navigation target, which is then opened. A missing
        // handler activity shows a not-supported toast. Other errors are logged when the device is
        // online, or shown as a connection toast when offline.
        asyncIntent
            .map { intent -> startActivity(intent) }
            .onErrorResumeNext(Function<Throwable, SingleSource<Unit>> { exception ->
                if (exception is ExtraFileController.ExtraFileAccessDeniedException) {
                    return@Function GateAction.Factory(BrandInteractor.siteApiClient)
                        .from(exception.accessDenied)
                        .map(exception::toNavigationTarget)
                        .map { overlayDestination -> navigateTo(overlayDestination) }
                } else if (exception is ActivityNotFoundException) {
                    VHXApplication.showToast(R.string.general_actions_download_not_supported_error)
                } else {
                    if (ConnectivityHelper.hasNetworkAccess) {
                        AnalyticsClient.logException(exception)
                    } else {
                        VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                    }
                }

                return@Function Single.just(Unit)
            })
            .subscribe()
            .addTo(compositeDisposable)
    }

    /**
     * Applies reuse rules before delegating to navigateTo. A gate is dropped when any gate is
     * already up, except for parental gates, and gates default to the fade animation. Unsent
     * receipt data is refreshed on every navigation. When offline, only the metadata search panel
     * navigates directly; details pages open only if their video finished downloading, and
     * anything else shows a toast.
     */
    override fun navigateToFragment(destination: Fragment, fragmentTag: String?, overrideAnimations: IntArray?) {
        var navigationAnimation = overrideAnimations

        updateStatusBarColor(false)
        if (destination is GateFragment) {
            // Disallow new gates from being launched while a Gate is visible
            if (null != findSubscriptionFragment() && destination !is ParentalGateFragment) return
            navigationAnimation = overrideAnimations ?: NavigationAnimation.Fade.animationResources
        }

        // Refresh the unsent receipt data
        billingViewModel.refreshUnsentReceiptData()

        ///////////////////////////////////////////////////////////////////////////////////////////
        // Check for signs that we can reuse an existing video detail page
        ///////////////////////////////////////////////////////////////////////////////////////////
        val fragmentIsDetailsPage = destination is VideoDetailsFragment
        // If a details page is the top fragment, it reloads from the new arguments instead of
        // stacking a second page. Otherwise any buried details page is popped together with
        // everything above it.
        if (fragmentIsDetailsPage) {
            val videoDetailFragment = visibleFragment as? VideoDetailsFragment
            if (null != videoDetailFragment) {
                destination.arguments?.let { videoDetailFragment.loadVideoFromBundle(it) }
                return
            } else {
                // Pop any existing video details page before navigating
                supportFragmentManager.apply {
                    findFragmentByTag("tv.vhx.video.VideoDetailsFragment")?.let {
                        popBackStack("tv.vhx.video.VideoDetailsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            }
        } else if (destination is MetadataSearchFragment) {
            // Reuse the existing fragment so it is not duplicated
            (supportFragmentManager.findFragmentByTag(MetadataSearchFragment.TAG) as? MetadataSearchFragment)?.let { existingFragment ->
                destination.arguments?.let { existingFragment.arguments = it }
                return
            }
        } else if (destination is CollectionDetailsFragment) {
            // Attempt to find previous nav stack entries so they are not duplicated on the stack
            (0 until supportFragmentManager.backStackEntryCount).reversed().forEach {  index ->
                val fragment = supportFragmentManager.findFragmentByTag(supportFragmentManager.getBackStackEntryAt(index).name)
                // Scanning from the top, the first collection page not flagged forceHideDetails is
                // reused. It loads the new arguments, and any details page stacked on it is popped
                // asynchronously.
                if (fragment is CollectionDetailsFragment && !fragment.forceHideDetails) {
                    destination.arguments?.let { arguments ->
                        fragment.loadCollection(arguments)
                    }

                    supportFragmentManager.popBackStack("tv.vhx.video.VideoDetailsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    return
                }
            }

            // We didn't find the existing detail fragment
            supportFragmentManager.popBackStackImmediate("tv.vhx.video.VideoDetailsFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } else if (destination is TvodDetailsFragment) {
            // With the same tag, the back stack is popped down to that TVOD page, keeping the
            // page, and navigation stops. With another tag, the last TVOD page and everything
            // above it are removed before the new page is added.
            supportFragmentManager.fragments.filterIsInstance<TvodDetailsFragment>()
                .lastOrNull()?.let {
                    if (it.tag == fragmentTag) {
                        supportFragmentManager.popBackStack(it.tag, 0)
                        return
                    } else {
                        supportFragmentManager.popBackStack(it.tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
        }

        ///////////////////////////////////////////////////////////////////////////////////////////

        if (destination !is MetadataSearchFragment && !ConnectivityHelper.hasNetworkAccess) {
            // The offline check for details pages reads the VIDEO_ID argument; without it, nothing
            // happens.
            if (!fragmentIsDetailsPage) {
                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
            } else {
                val videoId = destination.arguments?.getLong(VideoDetailsFragment.VIDEO_ID) ?: return
                guaranteeDownloadUtilWasInitialized(this)
                // The download check runs on the IO scheduler and its result is handled on the
                // main thread. Navigation continues with the chosen animation only when the
                // download has completed.
                offlineContentApi.hasCompleted(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { VHXApplication.showToast(R.string.general_errors_generic_check_connection_error) },
                        onSuccess = {
                            if (it) navigateTo(destination, fragmentTag, navigationAnimation)
                            else VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                        }
                    )
                    .addToContainer(compositeDisposable)
            }
        } else navigateTo(destination, fragmentTag, navigationAnimation)
    }

    /**
     * Adds targetFragment on top instead of replacing, so the previous fragment stays attached and
     * is only hidden.
     */
    private fun navigateTo(targetFragment: Fragment, newStackTag: String? = null, transitionAnimations: IntArray? = null) {
        // A finishing activity gets no new transactions.
        if (isFinishing) return

        // Gates go into gate_container, the metadata search panel into its own container, and
        // everything else into details_container.
        val containerViewId = when (targetFragment) {
            is GateFragment -> R.id.gate_container
            is MetadataSearchFragment -> R.id.metadata_search_container
            else -> R.id.details_container
        }

        supportFragmentManager.beginTransaction().run {
            setReorderingAllowed(true)
            // Animation arrays are read at indexes 0 to 3 (enter, exit, popEnter, popExit), so an
            // override needs at least four entries. A details page always pops back in with a fast
            // fade.
            val animations = transitionAnimations ?: DEFAULT_NAV_ANIMATIONS

            setCustomAnimations(
                animations[0], animations[1],
                if (targetFragment is VideoDetailsFragment) R.anim.fade_in_fast else animations[2], // pop enter animation
                animations[3]
            )

            // Stamped before commit, so onBackPressed starts its 500 ms ignore window now.
            lastFragmentCommit = System.currentTimeMillis()

            // register destination as AuthenticationObserver
            (targetFragment as? AuthenticationObserver)?.let { registerAuthenticationObserver(it) }

            // Video details are always tagged with the class name. navigateToFragment finds and
            // pops the existing page by that string, and the collection branches do the same.
            // An untagged gate gets its stackTag, by which closeGateStack finds it.
            val fragmentTag = if (targetFragment is VideoDetailsFragment) "tv.vhx.video.VideoDetailsFragment"
            else newStackTag ?: (targetFragment as? GateFragment)?.getStackTag()
            add(containerViewId, targetFragment, fragmentTag)

            // The metadata search panel is not put on the back stack. onBackPressed removes it
            // separately, and navigateToFragment reuses it by tag.
            if (targetFragment !is MetadataSearchFragment) {
                addToBackStack(fragmentTag)
            }

            // Hide the visible fragment
            visibleFragment?.let { visibleFragment ->
                if (targetFragment !is TvodGateFragment && targetFragment !is MetadataSearchFragment) visibleFragment else null
            }?.let { fragmentToHide ->
                hide(fragmentToHide)
            }

            // Commits even after state has been saved. The hide above skips TVOD gates and the
            // metadata search panel, which leave the page beneath them visible.
            commitAllowingStateLoss()
        }
    }

    override fun showDialog(dialog: DialogFragment) {
        // Each dialog is tagged with its own class name.
        dialog.show(supportFragmentManager, dialog.javaClass.name)
    }

    private fun registerAuthenticationObservers() {
        // All fragments that implement the AuthenticationObserver interface are registered
        authenticationObservers.addAll(supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>())
        // listsFragment is registered even if it has never been added to the FragmentManager.
        registerAuthenticationObserver(listsFragment)
    }

    private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.add(authenticationObserver)
    }

    private fun unregisterAuthenticationObservers() {
        authenticationObservers.clear()
    }

    private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.remove(authenticationObserver)
    }

    /**
     * Returns the first fragment of type T that is not being removed, searching only the top-level
     * fragments of this manager.
     */
    private inline fun <reified T : Fragment> FragmentManager.findFragment(): T? =
        fragments.asSequence().filterIsInstance<T>().firstOrNull { !it.isRemoving }

    /**
     * Downloads are wiped only on a change from signed out to signed in where the stored previous
     * email differs from the current one. Downloads are then resumed, and observers are told the
     * new state on the next UI loop.
     */
    fun onSignInCompleted() {
        // Clear any previously downloaded content if it doesn't match the newly-authenticated user.
        if (!isAuthenticated && VHXApplication.preferences.previousEmail != VHXApplication.preferences.userEmail) {
            DLManager.clearDownloads()
        }

        // Resume any paused downloads
        DLManager.resumeAllDownloads()

        isAuthenticated = VHXApplication.preferences.isLoggedIn
        VHXApplication.uiHandler.post {
            authenticationObservers.forEach {
                it.onAuthenticateStateChanged(isAuthenticated)
            }
        }
    }

    fun setUpMediaRouteButton(menu: Menu, mediaRouteMenuItem: Int) {
        try {
            // Cast setup runs only when Google Play services report SUCCESS and the menu item's
            // action view is a MediaRouteButton. Any exception is logged and the button is left as
            // it is.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext) == ConnectionResult.SUCCESS)
                (menu.findItem(mediaRouteMenuItem).actionView as? MediaRouteButton)?.let { mediaRouteButton ->
                    CastButtonFactory.setUpMediaRouteButton(mediaRouteButton.context, menu, mediaRouteMenuItem)
                }
        } catch (ex: Exception) {
            debugLog(this, "setUpMediaRouteButton()", ex)
        }
    }

    fun setCastPlaylist(playlist: List<OttVideo>) {
        // Replaces the whole cast playlist; does nothing when playerService is null.
        playerService?.apply {
            castPlaylist.clear()
            castPlaylist.addAll(playlist)
        }
    }

    fun registerBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        playerService?.registerBluetoothMediaSessionHandler(handler)
    }

    fun unregisterBluetoothMediaSessionHandler(handler: PlayerMediaSessionHandler) {
        playerService?.unregisterBluetoothMediaSessionHandler(handler)
    }

    /**
     * Starting or ending a cast session can change the value getTabBarHeight reports, so the
     * visible tab is told to re-measure.
     */
    override fun onSessionStarted() {
        super.onSessionStarted()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    override fun onSessionEnded() {
        super.onSessionEnded()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    /**
     * Flags the library badge when the fetched TVOD list has more items than the stored purchase
     * count, for example 5 fetched against 4 known. Errors are ignored.
     */
    private fun fetchPurchases() {
        val purchasesCount = PurchasesController.purchasedTvodsCount()
        PurchasesController.tvodItems()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { },
                onSuccess = { collectionList ->
                    val currentCollectionsCount = collectionList.items.size.orZero()
                    if (currentCollectionsCount > purchasesCount) {
                        NotificationBadgeManager.updateShowBadgeForLibrary(true)
                    }
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Launched on the main dispatcher, so callers may be on any thread. The profile colours use
     * the app background and the user's light-theme preference; all other screens use the theme
     * defaults. Failures are swallowed.
     */
    fun updateStatusBarColor(useSettingsStatusBarColor: Boolean) {
        lifecycleScope.launch(Dispatchers.Main) {
            try {
                window.statusBarColor = if (useSettingsStatusBarColor) settingsStatusBarColor else defaultStatusBarColor
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                insetsController.isAppearanceLightStatusBars = if (useSettingsStatusBarColor) VHXApplication.preferences.useLightTheme
                else isDefaultStatusBarLight
            } catch (ignore: Throwable) {
            }
        }
    }

    companion object {
        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"
        const val LAUNCH_LIVE_EVENT_EXTRA = "LaunchLiveEventExtra"
        const val CONTEXT_PARENT_ID_EXTRA = "context_id_extra"
        const val CONTEXT_PARENT_TYPE_EXTRA = "context_type_extra"
        /**
         * Keys under which onSaveInstanceState stores the visible tab tag and the selected tab
         * name.
         */
        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"
        /**
         * Fragment tag and back-stack name of the splash screen.
         */
        private const val SPLASH_SCREEN_TAG = "SPLASH_SCREEN_TAG"
        private const val SHOW_PURCHASE_DIALOG_DELAY = 300L
        /**
         * Milliseconds after a fragment commit during which back presses are ignored.
         */
        private const val BACK_DISABLED_DURATION = 500L

        /**
         * Mutable at runtime. It sets the splash pop delay, the wait before the first browse
         * display, and the deep-link wait while the splash is present.
         */
        var SPLASH_SCREEN_DURATION = 1500L
        var DISMISS_SPLASH_DELAY: Long = 400

        /**
         * The default nav transition animation set:
         * - enter: push up
         * - exit: fade out
         * - popEnter: fade in
         * - popExit: push down
         */
        val DEFAULT_NAV_ANIMATIONS = intArrayOf(R.anim.push_up_in, R.anim.fade_out, R.anim.fade_in, R.anim.push_down_out)
    }
}
