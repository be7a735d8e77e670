/*
 * Turns a chosen item option into its effect. handleAction dispatches each Action, while the
 * companion's getUnlockedActions and getAllowedActions decide which options an item shows. Denied
 * access goes first to the caller's onAccessDenied, and only without one to openGate, which loads
 * the gate and navigates there. The My List toggle, the gate lookup and the download deletion run
 * as Rx subscriptions held in disposables. Call destroy when the screen goes, so pending work is
 * disposed and none of its callbacks or navigation runs afterwards.
 */
package tv.vhx.controllers

import android.content.Context
import android.content.Intent
import com.google.android.exoplayer2.offline.DownloadService
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Date
import kotlinx.coroutines.rx2.rxCompletable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.extension.debugLog
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.navigationController
import tv.vhx.routing.GateActionRouter
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.download.DLManager
import tv.vhx.util.download.OfflineVideoDownloadService
import tv.vhx.util.download.offlineContentApi

/**
 * Carries out the options of an item (My List, download, share, reminder, delete the download)
 * for the screen [screen] names. Access the user lacks goes to the caller's handler, or else to
 * the gate that grants it.
 */
class ItemActionsController(private val screen: () -> Screen) {

    enum class Action { MY_LIST, DOWNLOAD, SET_REMINDER, SHARE, REMOVE }

    /**
     * Holds each subscription started here until destroy clears it. Clear, unlike dispose, leaves
     * the container usable, so the controller can still start work after destroy.
     */
    private val disposables = CompositeDisposable()

    /**
     * [onAction] hears of the action once it is done.
     */
    fun handleAction(
        context: Context,
        action: Action,
        itemContext: ItemContext<*>,
        onAction: ((action: Action) -> Unit)? = null,
        onAccessDenied: ((accessResult: AccessResult.AccessDenied) -> Unit)? = null
    ) {
        // The caller's handler replaces the gate. invoke on it yields Unit, not null, so openGate
        // runs only when onAccessDenied is null.
        val denyAccess = { accessDenied: AccessResult.AccessDenied ->
            onAccessDenied?.invoke(accessDenied) ?: openGate(context, accessDenied)
        }
        when (action) {
            // onAction fires only when the My List change completes. A failed change, or a missing
            // user sent to sign in, leaves it uncalled.
            Action.MY_LIST -> toggleMyList(itemContext, denyAccess) { onAction?.invoke(action) }
            Action.DOWNLOAD -> {
                // Downloading takes what commenting takes: a signed-in user who may watch.
                when (val access = AccessController.checkComment(itemContext)) {
                    is AccessResult.AccessDenied -> denyAccess(access)
                    AccessResult.Granted -> {
                        val videoId = itemContext.item.id
                        // The same action toggles. With a download record the video's download is
                        // removed, otherwise one starts. onAction then fires at once, not when the
                        // download ends.
                        if (hasDownload(videoId)) deleteDownload(videoId) else DLManager.download(videoId)
                        onAction?.invoke(action)
                    }
                }
            }
            Action.SET_REMINDER -> {
                // forItem only shows a toast when no calendar app answers, so onAction below fires
                // even then.
                SetReminderController(context).forItem(itemContext)
                onAction?.invoke(action)
            }
            Action.SHARE -> {
                // An item without a url shares nothing, yet onAction still fires.
                share(context, itemContext.item)
                onAction?.invoke(action)
            }
            Action.REMOVE -> {
                // Unlike DOWNLOAD, removal runs without an access check.
                deleteDownload(itemContext.item.id)
                onAction?.invoke(action)
            }
        }
    }

    /**
     * Call when the screen is gone. Pending My List changes, gate lookups and deletions are
     * disposed, and their callbacks never run.
     */
    fun destroy() {
        disposables.clear()
    }

    private fun openGate(context: Context, accessDenied: AccessResult.AccessDenied) {
        // Without a navigation controller behind the context, the denial is dropped with no
        // feedback to the user.
        val navigationController = context.navigationController ?: return
        // RequiresPurchase needs a network call for its products, so the target is resolved
        // asynchronously. Navigation happens on the main thread, and a failed lookup is only
        // logged.
        GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
            .map(GateActionRouter(screen())::getTargetFor)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { debugLog("No gate for $accessDenied", it) }, onSuccess = navigationController::navigateTo)
            .addTo(disposables)
    }

    private fun toggleMyList(itemContext: ItemContext<*>, denyAccess: (AccessResult.AccessDenied) -> Unit, onDone: () -> Unit) {
        val myListManager = UserController.myListManager
        // No My List manager means nobody is signed in, so the user is sent to sign in.
        if (myListManager == null) {
            denyAccess(AccessResult.AccessDenied.RequiresSignIn)
            return
        }
        // Reads the current membership and does the opposite. A failing call shows its toast, then
        // the error reaches the onError below, so onDone is skipped.
        myListManager.isOnMyList(itemContext.item)
            .flatMapCompletable { isOnMyList ->
                if (isOnMyList) {
                    myListManager.removeFromWatchlist(itemContext, screen()).doOnError { VHXApplication.showToast(R.string.general_actions_my_list_remove_error) }
                } else {
                    myListManager.addToWatchlist(itemContext, screen()).doOnError { VHXApplication.showToast(R.string.general_actions_my_list_add_error) }
                }
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { debugLog("My List not changed", it) }, onComplete = onDone)
            .addTo(disposables)
    }

    private fun share(context: Context, item: Item) {
        val url = item.url ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, item.title)
            .putExtra(Intent.EXTRA_TEXT, url)
        // NEW_TASK lets a non-Activity context start the chooser.
        context.startActivity(Intent.createChooser(send, item.title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Stops or deletes the download of [videoId]; a download of the legacy downloader is a file
     * and an offline row.
     */
    private fun deleteDownload(videoId: Long) {
        // A video DLManager tracks is removed through the download service, which also stops it if
        // it is still running. The false keeps the service out of the foreground.
        if (DLManager.getVideoDownload(videoId) != null) {
            DownloadService.sendRemoveDownload(DLManager.context, OfflineVideoDownloadService::class.java, videoId.toString(), false)
            return
        }
        // Otherwise the offline row is read. Its legacy file, when it has a path, is removed
        // before the row is deleted. Any failure along the way is swallowed and never reaches the
        // user.
        offlineContentApi.get(videoId)
            .flatMapCompletable { offlineVideo ->
                rxCompletable {
                    offlineVideo.legacyPath?.let { DLManager.removeLegacyDownload(videoId, it) }
                    offlineContentApi.delete(videoId)
                }
            }
            .onErrorComplete()
            .subscribeOn(Schedulers.io())
            .subscribe()
            .addTo(disposables)
    }

    companion object {

        /**
         * The options of an item as the user's access allows them: a video the user may watch can
         * be downloaded (or its download deleted), a scheduled live video can be put in the
         * calendar, an item with a page on the site can be shared.
         */
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> {
            val item = itemContext.item
            // Any other item type gets no options at all.
            if (item !is OttVideo && item !is Collection && item !is LiveEvent && item !is OTTProduct) return emptyList()
            return buildList {
                // My List is offered for all four types without an access check; toggleMyList
                // checks sign-in when it is tapped.
                add(Action.MY_LIST)
                if (item is OttVideo && !item.isLiveVideo && AccessController.canWatch(itemContext)) {
                    // Only a non-live video the user may watch gets a download option, and the
                    // existing download picks which one. For example, a watchable video with a
                    // download record shows REMOVE.
                    add(if (hasDownload(item.id)) Action.REMOVE else Action.DOWNLOAD)
                }
                if (isScheduled(item)) add(Action.SET_REMINDER)
                // For example, a watchable, not downloaded, unscheduled video with a url gives
                // [MY_LIST, DOWNLOAD, SHARE].
                if (item.url != null) add(Action.SHARE)
            }
        }

        /**
         * A video on pre-order cannot be downloaded before its release.
         */
        fun getAllowedActions(videoContext: ItemContext<OttVideo>, isOnPreOrderMode: Boolean): List<Action> =
            getUnlockedActions(videoContext).filterNot { isOnPreOrderMode && it == Action.DOWNLOAD }

        private fun isScheduled(item: Item): Boolean {
            // A live event is judged by its latest video and a video by itself. Any other item is
            // never scheduled.
            val video = (item as? LiveEvent)?.latestVideo ?: item as? OttVideo ?: return false
            // The video must be live, still pending, and start later than now. A missing start
            // time gives false.
            return video.isLiveVideo && video.liveStatus == LiveStatus.PENDING && video.scheduledAt?.after(Date()) == true
        }

        /**
         * Any failure reading DLManager counts as no download, so the item then offers DOWNLOAD.
         */
        private fun hasDownload(videoId: Long): Boolean = runCatching { DLManager.getVideoDownload(videoId) != null }.getOrDefault(false)
    }
}
