package tv.vhx.api

import androidx.lifecycle.MutableLiveData
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.valrebex.player.ott.models.Item
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video

/**
 * The HTTP client of the service's API, on the base URL of the app's settings, signed with the
 * user's OAuth token.
 */
object RestClient {

    /**
     * The refresh token kept once the service refused to refresh: the session is over.
     */
    const val INVALID_TOKEN = "invalid_token"

    /**
     * Posted when the service refuses to refresh the user's token.
     */
    val invalidRefreshTokenLiveData = MutableLiveData<String>()

    /**
     * Items of mixed lists carry their kind in "item_type"; a product the user holds, its "purchase_info".
     */
    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .registerTypeAdapter(Item::class.java, JsonDeserializer { json, _, context ->
            context.deserialize<Item>(json, when (json.asJsonObject.get("item_type")?.asString) {
                "collection" -> Collection::class.java
                "product" -> OTTProduct::class.java
                "live_event" -> LiveEvent::class.java
                else -> Video::class.java
            })
        })
        .registerTypeAdapterFactory(object : TypeAdapterFactory {
            @Suppress("UNCHECKED_CAST")
            override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
                // Only OTTProduct is handled here. Returning null lets Gson use its other adapters
                // for every other type.
                if (type.rawType != OTTProduct::class.java) return null
                // A delegate adapter skips this factory. Asking for the OTTProduct adapter
                // normally would return this one again and recurse without end.
                val productAdapter = gson.getDelegateAdapter(this, TypeToken.get(OTTProduct::class.java))
                val purchasedProductAdapter = gson.getAdapter(PurchasedProduct::class.java)
                return object : TypeAdapter<OTTProduct>() {
                    override fun write(out: JsonWriter, value: OTTProduct?) = when (value) {
                        is PurchasedProduct -> purchasedProductAdapter.write(out, value)
                        else -> productAdapter.write(out, value)
                    }

                    // The value is parsed to a tree first so "purchase_info" can be checked before
                    // an adapter is chosen. Anything that is not an object, such as JSON null,
                    // goes to the plain product adapter.
                    override fun read(reader: JsonReader): OTTProduct? {
                        val json = JsonParser.parseReader(reader)
                        return if (json.isJsonObject && json.asJsonObject.has("purchase_info")) {
                            purchasedProductAdapter.fromJsonTree(json)
                        } else {
                            productAdapter.fromJsonTree(json)
                        }
                    }
                } as TypeAdapter<T>
            }
        })
        .create()

    /**
     * logFinalResult is added first, so it sees each call's last response. The authenticator's
     * retry goes out below these interceptors, which is why refreshToken signs that request
     * itself.
     */
    private val httpClient = OkHttpClient.Builder()
        .addInterceptor(::logFinalResult)
        .addInterceptor { chain ->
            chain.proceed(chain.request().signedWith(VHXApplication.preferences.privateOAuthToken?.accessToken))
        }
        .authenticator(::refreshToken)
        .build()

    /**
     * Both fields are read and written only inside the synchronized getApiServices.
     */
    private var apiServices: ApiServices? = null
    private var apiServicesBaseUrl: String? = null

    /**
     * The API on the base URL of the settings, built again when that changes.
     */
    @Synchronized
    fun getApiServices(): ApiServices {
        // Retrofit needs a base URL ending in "/". For example, "…/api", "…/api/" and "…/api//"
        // all become "…/api/".
        val baseUrl = VHXApplication.preferences.baseUrl.trimEnd('/') + "/"
        // The cached API is reused only while the base URL is unchanged. Otherwise a new one is
        // built on the same httpClient.
        return apiServices?.takeIf { baseUrl == apiServicesBaseUrl } ?: Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiServices::class.java)
            .also {
                apiServices = it
                apiServicesBaseUrl = baseUrl
            }
    }

    /**
     * Tells Sentry how each call ended, after any token refresh and retry.
     */
    private fun logFinalResult(chain: Interceptor.Chain): Response {
        // The path is taken before proceeding so the failure branch can still report it.
        val encodedPath = chain.request().url.encodedPath
        return try {
            chain.proceed(chain.request()).also { AnalyticsClient.sentry?.logFinalApiResult(encodedPath, it, null) }
        } catch (exception: IOException) {
            AnalyticsClient.sentry?.logFinalApiResult(encodedPath, null, exception)
            // The failure is rethrown, so callers still see it after it has been reported.
            throw exception
        }
    }

    private fun Request.signedWith(accessToken: String?): Request =
        accessToken?.let { newBuilder().header("Authorization", "Bearer $it").build() } ?: this

    /**
     * Answers a 401 by refreshing the user's token once and sending the request again with the new
     * one. A refresh the service refuses with invalid_token ends the session: the refresh token is
     * replaced by that marker and [invalidRefreshTokenLiveData] is told.
     */
    @Synchronized
    private fun refreshToken(route: Route?, response: Response): Request? {
        val preferences = VHXApplication.preferences
        val token = preferences.privateOAuthToken ?: return null
        // A response that already has a prior response answers a retry: give up, so there is at
        // most one refresh per request. A 401 from the token endpoint itself is never retried
        // either.
        if (response.priorResponse != null || response.request.url.encodedPath.endsWith("/oauth/token")) return null
        val sentToken = response.request.header("Authorization")?.removePrefix("Bearer ")
        // The calls are synchronized, so if the token differs from the one sent, another call
        // refreshed it while this one waited. That also covers a request that went out unsigned.
        if (sentToken != token.accessToken) {
            // Another call refreshed the token meanwhile
            return response.request.signedWith(token.accessToken)
        }
        // With no refresh token, or with the marker, the session cannot be renewed.
        val refreshToken = token.refreshToken?.takeIf { it != INVALID_TOKEN } ?: return null

        // This is a synchronous call on the same client. The lock makes concurrent 401s wait and
        // then take the branch above.
        val refreshResponse = getApiServices().token(grantType = "refresh_token", refreshToken = refreshToken).execute()
        val refreshed = refreshResponse.body()
        if (refreshResponse.isSuccessful && refreshed?.accessToken != null) {
            // The user id is kept from the old token when the refresh answer omits it.
            preferences.privateOAuthToken = refreshed.copy(userId = refreshed.userId ?: token.userId)
            return response.request.signedWith(refreshed.accessToken)
        }
        // An error body is read as an OAuthToken only to get its "error" field.
        val error = refreshResponse.errorBody()?.let { gson.fromJson(it.charStream(), OAuthToken::class.java)?.error }
        if (error == INVALID_TOKEN) {
            // The access token is kept, and the marker makes later 401s stop at the refresh-token
            // check.
            preferences.privateOAuthToken = token.copy(refreshToken = INVALID_TOKEN)
            // postValue, because this runs on an OkHttp thread, not the main thread.
            invalidRefreshTokenLiveData.postValue(INVALID_TOKEN)
        }
        // Null hands the 401 back to the caller unchanged.
        return null
    }
}
