package tv.vhx.ui.access

import androidx.lifecycle.ViewModel
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.ActivationCode
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.Customer
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.NewUserSettings
import tv.vhx.api.models.subscription.UserAuthentication

/**
 * Signs the user in or up for the steps of a gate: with the e-mail the sign-in step kept and a
 * password, with a new account, with a store purchase's customer, or with a TV activation code. A
 * signed-in user is kept in the preferences (token, id, e-mail, name) and identified to analytics.
 */
class AuthViewModel : ViewModel() {

    private val compositeDisposable = CompositeDisposable()

    /**
     * Signs in with the kept e-mail and [password]; fails when the service refuses them.
     */
    fun authenticate(password: String): Single<AuthenticationResponse.Result> {
        // With no kept e-mail, an empty one is sent.
        val email = VHXApplication.preferences.subscriptionEmail.orEmpty()
        // A token is obtained first; signing in with it then reads the customer. A failure in
        // either step fails the Single.
        return passwordToken(email, password)
            .flatMap { signIn(it, email) }
            .map<AuthenticationResponse.Result> { AuthenticationResponse.Result.Authenticated }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Makes the account, then signs it in.
     */
    fun createAccount(userAuthentication: UserAuthentication, settings: NewUserSettings): Completable =
        RestClient.getApiServices()
            .createCustomer(settings.name, userAuthentication.email, userAuthentication.password, settings.marketingOptIn)
            .flatMap { passwordToken(userAuthentication.email, userAuthentication.password) }
            .flatMap { signIn(it, userAuthentication.email) }
            .ignoreElement()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Signs in the customer a store purchase belongs to.
     */
    fun signCustomerIn(customer: CustomerWithOAuth) {
        // A customer without a token is left signed out, with no error.
        val token = customer.oauthToken ?: return
        signIn(token, customer.email)
            .subscribeOn(Schedulers.io())
            .subscribe({}, AnalyticsClient::logException)
            .addTo(compositeDisposable)
    }

    suspend fun requestActivationCode(): ActivationCode = RestClient.getApiServices().activationCode()

    /**
     * Asks every [ActivationCode.interval] seconds until an account linked [activationCode], then
     * signs that account in. Throws when the code expired or the service could not be reached.
     */
    suspend fun awaitActivation(activationCode: ActivationCode) {
        while (true) {
            val token = try {
                RestClient.getApiServices().activationCodeToken(activationCode.code)
            } catch (e: HttpException) {
                // Only a 400 whose body holds "authorization_pending" means to keep waiting; any
                // other error ends the wait. Reading the error body consumes it.
                if (e.code() != HttpURLConnection.HTTP_BAD_REQUEST || e.response()?.errorBody()?.string()?.contains(AUTHORIZATION_PENDING) != true) throw e
                null
            }
            if (token != null) {
                // signIn is a blocking Rx call, so it runs on IO. With a null e-mail, the
                // customer's own e-mail is kept.
                withContext(Dispatchers.IO) { signIn(token, null).blockingGet() }
                return
            }
            // The interval is at least 1 s, so the loop never spins; for example, an interval of 5
            // waits 5000 ms. delay is cancellable, so cancelling the caller stops the polling.
            delay(activationCode.interval.coerceAtLeast(1) * 1000)
        }
    }

    override fun onCleared() {
        // Disposes sign-ins still running from signCustomerIn.
        compositeDisposable.clear()
    }

    private fun passwordToken(email: String, password: String): Single<OAuthToken> = Single.fromCallable {
        // execute() is synchronous; fromCallable runs it on the subscriber's scheduler.
        val response = RestClient.getApiServices().token(grantType = "password", username = email, password = password).execute()
        val token = response.body()
        // A success without an access token counts as a failure, just like an error status.
        if (!response.isSuccessful || token?.accessToken == null) throw HttpException(response)
        token
    }

    /**
     * Keeps [token]'s user, reads who they are and what they hold, and tells analytics.
     */
    private fun signIn(token: OAuthToken, email: String?): Single<Customer> {
        val preferences = VHXApplication.preferences
        // The token and id are kept before the permissions request. The customer's answer then
        // overwrites the id and e-mail.
        preferences.privateOAuthToken = token
        preferences.userId = token.userId
        preferences.userEmail = email
        return AccessApiClient.updateUserPermissions().doOnSuccess { customer ->
            preferences.userId = customer.id
            // The service's e-mail wins; the given one is kept only when the service has none.
            preferences.userEmail = customer.email ?: email
            preferences.userName = customer.name
            // A missing e-mail or name is sent to analytics as an empty string.
            AnalyticsClient.identify(customer.id, null, preferences.userEmail.orEmpty(), customer.name.orEmpty())
        }
    }

    companion object {
        private const val AUTHORIZATION_PENDING = "authorization_pending"

        /**
         * Forgets the signed-in user and what they hold; later analytics events are anonymous.
         */
        fun signOut() {
            val preferences = VHXApplication.preferences
            preferences.privateOAuthToken = null
            preferences.userId = null
            preferences.userEmail = null
            preferences.userName = null
            preferences.userSubscriptionInfo = null
            // postValue can be called from any thread; observers get the empty set on the main
            // thread.
            AccessApiClient.unlockedProductIdsLiveData.postValue(emptySet())
            AnalyticsClient.reset()
        }
    }
}
