package tv.vhx.controllers

import androidx.annotation.StringRes
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.systemCollection
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchasesManager
import tv.vhx.watching.ResumeManager

/**
 * The signed-in user, if any, and the clients and managers that act for them.
 */
object UserController {

    /**
     * Built again on every read from the stored preferences, so signing in or out shows at once.
     * It is null when no user id is stored, or when one is stored but the user is not marked
     * logged in.
     */
    private val userApiClient: VimeoOTTApiClient.UserApiClient?
        get() = VHXApplication.preferences.userId
            ?.takeIf { VHXApplication.preferences.isLoggedIn }
            ?.let { BrandInteractor.siteApiClient.user(it) }

    /**
     * Null whenever nobody is signed in; each read goes through userApiClient again.
     */
    val resumeManager: ResumeManager?
        get() = userApiClient?.resumeManager

    val myListManager: MyListManager?
        get() = userApiClient?.myListManager

    val purchasesManager: PurchasesManager?
        get() = userApiClient?.purchasesManager

    /**
     * False for guests and whenever no subscription info is stored.
     */
    val isSubscriber: Boolean
        get() = VHXApplication.preferences.userSubscriptionInfo?.subscribed == true

    /**
     * True until the service tells the user once held a subscription (a guest never did).
     */
    fun getNeverSubscribed(): Boolean = VHXApplication.preferences.userSubscriptionInfo?.neverSubscribed ?: true

    /**
     * Runs [block] on the signed-in user's client; null when nobody is signed in.
     */
    fun <T> withUserApiClient(block: VimeoOTTApiClient.UserApiClient.() -> T): T? = userApiClient?.block()

    /**
     * Runs [block] on the signed-in user's watchlist, given both as receiver and as argument; null
     * when nobody is signed in.
     */
    fun <T> withMyListManager(block: MyListManager.(MyListManager) -> T): T? = myListManager?.let { it.block(it) }

    /**
     * Runs [block] on the signed-in user's account client; null when nobody is signed in.
     */
    fun <T> withAccountApiClient(block: (VimeoOTTApiClient.AccountApiClient) -> T): T? = userApiClient?.accountApi?.let(block)

    /**
     * The signed-in user's list [collectionId] (continue watching, My List), titled [titleRes],
     * with the items of the page [items] loads; null when nobody is signed in or the list is empty.
     */
    suspend fun userList(
        collectionId: Long,
        @StringRes titleRes: Int,
        items: VimeoOTTApiClient.UserApiClient.() -> Single<CollectionItemsPage>,
    ): Pair<Collection, List<Item>>? {
        // With nobody signed in this returns null before any request. A failed request throws from
        // await rather than returning null.
        val page = withUserApiClient(items)?.await() ?: return null
        // An empty list is treated the same as no user.
        if (page.items.isEmpty()) return null
        // The count comes from the pagination total, which can exceed the items on this page. For
        // example, a total of 40 with a first page of 20 items gives a collection of 40 holding 20
        // items.
        return systemCollection(collectionId, page.pagination.total, VHXApplication.getString(titleRes)) to page.items
    }
}
