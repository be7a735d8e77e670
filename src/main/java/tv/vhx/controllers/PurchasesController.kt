package tv.vhx.controllers

import android.content.Context
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.response.ProductsPage

/**
 * The signed-in user's purchased TVOD items, and how many of them the app has already seen, so
 * that new purchases can be flagged on the Lists tab.
 */
object PurchasesController {

    /**
     * Written only when a load succeeds, so a failed or signed-out call keeps the last count the
     * app saw.
     */
    private const val KEY_PURCHASED_TVODS_COUNT = "purchased_tvods_count"

    /**
     * A getter, so each access asks the application context for this private preferences file
     * again.
     */
    private val storage
        get() = VHXApplication.context.getSharedPreferences("purchases_controller", Context.MODE_PRIVATE)

    /**
     * The number of purchased items at the last successful [tvodItems] call.
     */
    fun purchasedTvodsCount(): Int = storage.getInt(KEY_PURCHASED_TVODS_COUNT, 0)

    /**
     * The user's purchased items from the API; fails with [UserNotAuthenticatedException] when
     * nobody is signed in.
     */
    fun tvodItems(): Single<ProductsPage> =
        (UserController.withUserApiClient { purchasesApi.items() } ?: Single.error(UserNotAuthenticatedException()))
            .doOnSuccess { page -> storage.edit().putInt(KEY_PURCHASED_TVODS_COUNT, page.items.size).apply() }
}
