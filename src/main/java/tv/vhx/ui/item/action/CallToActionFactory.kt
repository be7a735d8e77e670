package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Maybe
import io.reactivex.Single
import java.util.Date
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.isPreorder
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/**
 * Decides the actions an item's details offer, from the item, the user's access and where they
 * stopped watching.
 *
 * A collection or product is watched through one of its videos: for a series the one last
 * watched in it, else the first video of the season given by [Config] or of the collection. With
 * access that video is offered to resume (and start over) or to start; a live video not started
 * yet offers a reminder, and a pre-order not released yet shows as pre-ordered. Without access the
 * user is offered to subscribe or to buy, and to sign in when signed out; a store purchase that
 * awaits the service shows as pending, or asks to complete the registration when signed out.
 */
object CallToActionFactory {

    /**
     * The platforms whose store this app sells through.
     */
    private val APP_STORE_PLATFORMS = setOf(SubscriptionPlatform.FIRE_TV, SubscriptionPlatform.FIRE_TABLET)

    /**
     * [seasonId] picks the collection whose first video is watched, in place of the item's own.
     */
    data class Config(val seasonId: Long)

    fun getAccessCtas(
        itemContext: ItemContext<*>,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        config: Config? = null
    ): Single<List<CallToAction>> {
        val item = itemContext.item
        // A category offers no actions, and no video is looked up for it.
        if (item is Collection && item.type == CollectionType.CATEGORY) return Single.just(emptyList())

        // Access is decided on the video to watch; when none is found, on the item itself.
        return videoToWatch(itemContext, siteApiClient, config)
            .map<ItemContext<*>> { video -> ItemContext(video, itemContext.parent) }
            .defaultIfEmpty(itemContext)
            .toSingle()
            .flatMap { watchContext ->
                when (val access = accessFor(watchContext)) {
                    // Granted actions play the watched video; denied ones name the item shown,
                    // except a purchase, which keeps the watched context its products unlock.
                    AccessResult.Granted -> grantedCtas(watchContext, siteApiClient)
                    is AccessResult.AccessDenied -> deniedCtas(itemContext, access, siteApiClient)
                }
            }
    }

    /**
     * The access to the video watched, which names the products that unlock it.
     */
    private fun accessFor(watchContext: ItemContext<*>): AccessResult = when {
        // A purchase is asked for only when the watched item names products; otherwise a
        // subscription.
        AccessController.canWatch(watchContext) -> AccessResult.Granted
        productIdsOf(watchContext.item).isNotEmpty() -> AccessResult.AccessDenied.RequiresPurchase(watchContext)
        else -> AccessResult.AccessDenied.RequiresSubscription
    }

    /**
     * A product is its own id, a video lists the products that unlock it, anything else has none.
     */
    private fun productIdsOf(item: Item): List<Long> = when (item) {
        is OTTProduct -> listOf(item.id)
        is OttVideo -> item.productIds.orEmpty()
        else -> emptyList()
    }

    /**
     * A live event with no latest video gives none, as fromCallable completes empty on null. For
     * products and collections, lastOrError takes the last page emitted; no page is an error,
     * which [firstVideo] turns into no video.
     */
    private fun videoToWatch(
        itemContext: ItemContext<*>,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        config: Config?
    ): Maybe<OttVideo> = when (val item = itemContext.item) {
        is OttVideo -> Maybe.just(item)
        is LiveEvent -> Maybe.fromCallable<OttVideo> { item.latestVideo }
        is OTTProduct -> firstVideo(siteApiClient.product(item.id).items().lastOrError(), siteApiClient)
        is Collection -> {
            val firstVideo = firstVideo(config?.seasonId ?: item.id, siteApiClient)
            // The season in [Config] wins over the series' first video, and the last watched video
            // wins over both. firstVideo runs its requests only if subscribed, here only when
            // nothing was watched.
            if (item.type == CollectionType.SERIES) lastWatchedVideo(item.id, siteApiClient).switchIfEmpty(firstVideo) else firstVideo
        }
        else -> Maybe.empty()
    }

    /**
     * Any failure, or no resume info for the series, reads as nothing watched, so the first video
     * is used.
     */
    private fun lastWatchedVideo(seriesId: Long, siteApiClient: VimeoOTTApiClient.SiteApiClient): Maybe<OttVideo> =
        siteApiClient.seriesInfo().get(seriesId)
            .flatMapMaybe { resumeInfo -> resumeInfo?.let { Maybe.just(it.videoId) } ?: Maybe.empty() }
            .flatMap { videoId -> siteApiClient.video(videoId).get().toMaybe() }
            .map<OttVideo> { it }
            .onErrorComplete()

    /**
     * Recurses through the first collection listed, so a series goes down to its first season,
     * then to that season's first video.
     */
    private fun firstVideo(collectionId: Long, siteApiClient: VimeoOTTApiClient.SiteApiClient): Maybe<OttVideo> =
        firstVideo(siteApiClient.collection(collectionId).items().lastOrError(), siteApiClient)

    /**
     * The first video of the page, or of the first collection on it (a series lists its seasons).
     */
    private fun firstVideo(page: Single<CollectionItemsPage>, siteApiClient: VimeoOTTApiClient.SiteApiClient): Maybe<OttVideo> =
        page.flatMapMaybe { itemsPage ->
            when (val first: Item? = itemsPage.items.firstOrNull { it is OttVideo || it is Collection }) {
                is OttVideo -> Maybe.just(first)
                is Collection -> firstVideo(first.id, siteApiClient)
                else -> Maybe.empty()
            }
        }.onErrorComplete()

    private fun grantedCtas(watchContext: ItemContext<*>, siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<List<CallToAction>> {
        // Access granted to something that is not a video offers nothing.
        val video = watchContext.item as? OttVideo
            ?: return Single.just(emptyList())
        // The check above already made the item an OttVideo; only the generic type is restated.
        @Suppress("UNCHECKED_CAST")
        val videoContext = watchContext as ItemContext<OttVideo>

        // A live video not started offers a reminder only while its start is still ahead; past its
        // time, or with none, it offers nothing.
        if (video.isLiveVideo && video.liveStatus == LiveStatus.PENDING) {
            val isScheduled = video.scheduledAt?.after(Date()) == true
            return Single.just(if (isScheduled) listOf(CallToAction.SetReminder(videoContext)) else emptyList())
        }

        // Pre-order is checked first, so a pre-ordered video shows neither a watch nor a resume
        // button.
        return isPreOrdered(video, siteApiClient).flatMap { preOrdered ->
            when {
                preOrdered -> Single.just(listOf(CallToAction.PreOrdered(videoContext)))
                // A live video is never resumed; it always starts watching.
                video.isLiveVideo -> Single.just(listOf(CallToAction.StartWatching(videoContext)))
                else -> playState(video, siteApiClient).map { playState ->
                    if (isResumable(playState)) {
                        listOf(CallToAction.ResumeWatching(videoContext), CallToAction.StartOver(videoContext))
                    } else {
                        listOf(CallToAction.StartWatching(videoContext))
                    }
                }
            }
        }
    }

    /**
     * Only a video the user holds through pre-ordered products alone waits for its release.
     */
    private fun isPreOrdered(video: OttVideo, siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<Boolean> {
        // Free brands and subscribers never wait on a pre-order.
        if (Branded.isFree || UserController.isSubscriber) return Single.just(false)
        val unlockedIds = video.productIds.orEmpty().filter(AccessController::isProductUnlocked)
        if (unlockedIds.isEmpty()) return Single.just(false)
        // Unlocked products are fetched one after another; any failed fetch makes the answer
        // false.
        return Maybe.concat(unlockedIds.map { siteApiClient.product(it).get().toMaybe() })
            .all { product -> product.isPreorder() }
            .onErrorReturnItem(false)
    }

    private fun playState(video: OttVideo, siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<PlayState> =
        if (VHXApplication.preferences.isLoggedIn) {
            // A failure, or a signed-out user, falls back to PlayState(video.id) rather than
            // failing the actions.
            siteApiClient.video(video.id).playState().onErrorReturnItem(PlayState(video.id))
        } else {
            Single.just(PlayState(video.id))
        }

    private fun isResumable(playState: PlayState): Boolean {
        val duration = playState.duration
        // Resumable once started and before WATCHED_RATIO of the duration; with no duration any
        // started position is resumable.
        return playState.timecode > 0 && (duration == null || playState.timecode < duration * PlayState.WATCHED_RATIO)
    }

    private fun deniedCtas(
        itemContext: ItemContext<*>,
        accessDenied: AccessResult.AccessDenied,
        siteApiClient: VimeoOTTApiClient.SiteApiClient
    ): Single<List<CallToAction>> {
        val preferences = VHXApplication.preferences
        val isLoggedIn = preferences.isLoggedIn
        // Unsent receipt data overrides every other denied action: signed in it shows as pending,
        // signed out it asks to complete the registration.
        if (preferences.unsentReceiptData != null) {
            return Single.just(listOf(if (isLoggedIn) CallToAction.PendingPurchase(itemContext) else CallToAction.CompleteRegistration(itemContext)))
        }

        val access: Single<CallToAction> = when (accessDenied) {
            is AccessResult.AccessDenied.RequiresPurchase -> {
                // Products are looked up for the watched item; none returned, or a failure, falls
                // back to How To Watch.
                siteApiClient.products(productIdsOf(accessDenied.itemContext.item))
                    .map<CallToAction> { page ->
                        if (page.items.isEmpty()) CallToAction.HowToWatch(itemContext)
                        else CallToAction.Purchase(accessDenied.itemContext, page.items)
                    }
                    .onErrorReturnItem(CallToAction.HowToWatch(itemContext))
            }
            else -> Single.just(if (isLoggedIn && subscribedElsewhere()) CallToAction.HowToUpgrade(itemContext) else CallToAction.Subscribe(itemContext))
        }
        // Signed-out users are also offered to sign in, after the access action.
        return access.map { action -> if (isLoggedIn) listOf(action) else listOf(action, CallToAction.Authenticate(itemContext)) }
    }

    /**
     * A lapsed subscription of another platform is renewed there, not in this app's store.
     */
    private fun subscribedElsewhere(): Boolean {
        // No subscription info, or a platform not recognised, counts as not subscribed elsewhere.
        val info = VHXApplication.preferences.userSubscriptionInfo ?: return false
        val platform = SubscriptionPlatform.fromPlatform(info.subscriptionSource) ?: return false
        // Someone who never subscribed, or who subscribed through these stores, is offered
        // Subscribe.
        return !info.neverSubscribed && platform !in APP_STORE_PLATFORMS
    }
}
