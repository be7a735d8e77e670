package tv.vhx.api.client.remote

import androidx.lifecycle.MutableLiveData
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.site.SiteConfig
import tv.vhx.api.models.subscription.Customer
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.UserSubscriptionInfo
import tv.vhx.util.Branded

/**
 * What the user may watch and how the site is set up, as the service tells.
 */
object AccessApiClient {

    /**
     * The ids of the products the signed-in user holds.
     */
    val unlockedProductIdsLiveData = MutableLiveData<Set<Long>>(emptySet())

    /**
     * The customer a store purchase turned out to belong to, until they are signed in.
     */
    val customerLiveData = MutableLiveData<CustomerWithOAuth?>()

    /**
     * Zero until the first successful site-config fetch. It is held in memory only, so it resets
     * with the process.
     */
    private var lastConfigFetchTime = 0L

    fun getLastConfigFetchTime(): Long = lastConfigFetchTime

    /**
     * Reads the signed-in user's subscription and products; a guest holds nothing.
     */
    fun updateUserPermissions(): Single<Customer> {
        // A guest gets an empty Customer without a network call.
        val customer = if (VHXApplication.preferences.isLoggedIn) RestClient.getApiServices().customer() else Single.just(Customer())
        // Preferences and LiveData change only on success, so a failed request keeps the previous
        // values. postValue lets this run off the main thread.
        return customer.doOnSuccess {
            VHXApplication.preferences.userSubscriptionInfo = UserSubscriptionInfo(it.subscribed, it.neverSubscribed, it.subscriptionSource)
            unlockedProductIdsLiveData.postValue(it.productIds.toSet())
        }
    }

    fun updateSiteConfig(): Single<SiteConfig> = RestClient.getApiServices().siteConfig(Branded.siteId.toString()).doOnSuccess {
        VHXApplication.preferences.isBrowsingEnabled = it.browsingEnabled
        VHXApplication.preferences.continueWatchingExpirationDays = it.continueWatchingExpirationDays
        // Stamped after the preferences are written, and only on success.
        lastConfigFetchTime = System.currentTimeMillis()
    }

    /**
     * Signs the user's other devices out; the service answers with no content.
     */
    fun revokeOtherDevicesToken(): Single<Unit> = RestClient.getApiServices().revokeOtherDevicesToken().toSingleDefault(Unit)
}
