/*
 * Declares the service's endpoints for Retrofit, one HTTP call per method, built from its path,
 * query, form and body annotations. Most calls return an RxJava Single or Completable, and the two
 * activation-code calls are suspend functions. token returns a plain Call, which RestClient's
 * token refresh executes synchronously inside the HTTP client. No method takes a token:
 * RestClient's interceptor adds the Authorization header to every request, and its Gson converter
 * turns the JSON into the models.
 */
package tv.vhx.api

import com.valrebex.player.core.TextTrack
import com.valrebex.player.ott.models.response.DeliveryResponse
import com.valrebex.player.ott.models.video.LatestVideoLiveStatus
import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.authentication.ActivationCode
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.site.SiteConfig
import tv.vhx.api.models.subscription.Customer
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.NewComment
import tv.vhx.api.models.video.comment.RepliesPage
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.response.CategoriesPage
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ProductsPage
import tv.vhx.api.response.ResultsPage
import tv.vhx.api.response.UpNextPageItemsPage
import tv.vhx.api.response.VideosPage
import tv.vhx.billing.ReceiptData
import tv.vhx.search.SearchFilterOptionsResponse
import tv.vhx.search.SearchFiltersResponse

/**
 * The service's REST API. Lists take `page` (from 1) and `per_page`; JSON names are the
 * properties' names in snake case.
 */
interface ApiServices {

    @FormUrlEncoded
    @POST("oauth/token")
    fun token(
        @Field("grant_type") grantType: String,
        @Field("username") username: String? = null,
        @Field("password") password: String? = null,
        @Field("refresh_token") refreshToken: String? = null
    ): Call<OAuthToken>

    /**
     * Reads the signed-in customer; which customer follows from the bearer token alone.
     */
    @GET("customers/me")
    fun customer(): Single<Customer>

    /**
     * Makes a new customer (sign-up); the app then signs in with the same e-mail and password. A
     * taken e-mail is refused with 422.
     */
    @FormUrlEncoded
    @POST("customers")
    fun createCustomer(
        @Field("name") name: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("marketing_opt_in") marketingOptIn: Boolean
    ): Single<Customer>

    /**
     * A new code for linking this TV to an account on the website.
     */
    @POST("oauth/codes")
    suspend fun activationCode(): ActivationCode

    /**
     * The token of the account that linked [code]. Until it is linked the service answers 400
     * authorization_pending; once expired, 400 expired_token.
     */
    @GET("oauth/codes/{code}")
    suspend fun activationCodeToken(@Path("code") code: String): OAuthToken

    /**
     * Sends no body; the Completable reports only whether the call succeeded.
     */
    @POST("customers/me/devices/revoke")
    fun revokeOtherDevicesToken(): Completable

    /**
     * siteId is a String path segment here, unlike the numeric ids of collections, videos and
     * products.
     */
    @GET("sites/{siteId}/config")
    fun siteConfig(@Path("siteId") siteId: String): Single<SiteConfig>

    /**
     * A null pageSize is dropped from the query by Retrofit, so the request carries only page and
     * the service picks the page size; the same holds for every nullable pageSize below.
     */
    @GET("sites/{siteId}/categories")
    fun categories(@Path("siteId") siteId: String, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<CategoriesPage>

    /**
     * productIds goes out as a single query value, so the caller joins the ids into one string.
     */
    @GET("sites/{siteId}/products")
    fun products(@Path("siteId") siteId: String, @Query("product_ids") productIds: String, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<ProductsPage>

    @GET("sites/{siteId}/subscriptions")
    fun subscriptions(@Path("siteId") siteId: String, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<ProductsPage>

    @GET("sites/{siteId}/search/filters")
    fun searchFilters(@Path("siteId") siteId: String): Single<SearchFiltersResponse>

    /**
     * Takes a page but no page size.
     */
    @GET("sites/{siteId}/search/filters/{filter}/options")
    fun searchFilterOptions(@Path("siteId") siteId: String, @Path("filter") filter: String, @Query("page") page: Int): Single<SearchFilterOptionsResponse>

    /**
     * [type] is `videos` or `collections`; [filters] maps a filter's key to its chosen values, comma-separated.
     */
    @GET("sites/{siteId}/search")
    fun search(
        @Path("siteId") siteId: String,
        @Query("type") type: String,
        @Query("query") query: String?,
        @Query("metadata_key") metadataKey: String?,
        @Query("metadata_value") metadataValue: String?,
        @QueryMap filters: Map<String, String>,
        @Query("page") page: Int,
        @Query("per_page") pageSize: Int?
    ): Single<ResultsPage>

    @GET("collections/{id}")
    fun collection(@Path("id") collectionId: Long): Single<Collection>

    /**
     * A null sortBy is left out of the query, as for liveEventVideos.
     */
    @GET("collections/{id}/items")
    fun collectionItems(@Path("id") collectionId: Long, @Query("page") page: Int, @Query("per_page") pageSize: Int?, @Query("sort") sortBy: String?): Single<CollectionItemsPage>

    /**
     * Unlike the other collection calls this answers a page of videos only, filtered by the user
     * id in the query.
     */
    @GET("collections/{id}/resume")
    fun collectionResume(@Path("id") collectionId: Long, @Query("user_id") userId: String): Single<ItemListPage<Video>>

    @GET("videos/{id}")
    fun video(@Path("id") videoId: Long): Single<Video>

    /**
     * contextId and contextType are each dropped when null, so the up-next list can be asked for
     * with or without a context.
     */
    @GET("videos/{id}/up_next")
    fun upNextVideos(@Path("id") videoId: Long, @Query("context_id") contextId: Long?, @Query("context_type") contextType: String?, @Query("page") page: Int): Single<UpNextPageItemsPage>

    /**
     * Every map entry becomes one query parameter, so the call's shape depends entirely on the
     * caller's map.
     */
    @GET("videos/{id}/delivery")
    fun delivery(@Path("id") videoId: Long, @QueryMap deliveryParams: Map<String, String>): Single<DeliveryResponse>

    /**
     * Answers a plain list, not a page.
     */
    @GET("videos/{id}/text_tracks")
    fun textTracks(@Path("id") videoId: Long): Single<List<TextTrack>>

    @GET("live_events/{id}")
    fun liveEvent(@Path("id") liveEventId: Long): Single<LiveEvent>

    @GET("live_events/{id}/videos")
    fun liveEventVideos(@Path("id") liveEventId: Long, @Query("page") page: Int, @Query("per_page") pageSize: Int?, @Query("sort") sortBy: String?): Single<VideosPage>

    @GET("live_events/{id}/status")
    fun liveEventStatus(@Path("id") liveEventId: Long): Single<LatestVideoLiveStatus>

    @GET("products/{id}")
    fun product(@Path("id") productId: Long): Single<OTTProduct>

    @GET("products/{id}/items")
    fun productItems(@Path("id") productId: Long, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<CollectionItemsPage>

    @GET("extras/{id}")
    fun extra(@Path("id") extraFileId: Long): Single<ExtraFile>

    @GET("customers/{userId}/watchlist")
    fun watchlist(@Path("userId") userId: String, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<CollectionItemsPage>

    @FormUrlEncoded
    @PUT("customers/{userId}/watchlist")
    fun addToWatchlist(@Path("userId") userId: String, @FieldMap params: Map<String, String?>): Completable

    @DELETE("customers/{userId}/watchlist")
    fun removeFromWatchlist(@Path("userId") userId: String, @QueryMap params: Map<String, String?>): Completable

    @GET("customers/{userId}/resume")
    fun resume(@Path("userId") userId: String, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<CollectionItemsPage>

    @GET("customers/{userId}/products")
    fun userProducts(@Path("userId") userId: String, @Query("page") page: Int, @Query("per_page") pageSize: Int?): Single<ProductsPage>

    /**
     * videoIds is one string value, and the answer is a plain list rather than a page.
     */
    @GET("customers/{userId}/play_states")
    fun playStates(@Path("userId") userId: String, @Query("video_ids") videoIds: String): Single<List<PlayState>>

    /**
     * A null duration is left out of the form body, so only video_id and timecode are sent.
     */
    @FormUrlEncoded
    @PUT("customers/{userId}/play_states")
    fun updatePlayState(
        @Path("userId") userId: String,
        @Field("video_id") videoId: Long,
        @Field("timecode") timecode: Long,
        @Field("duration") duration: Long?
    ): Completable

    @DELETE("customers/{userId}")
    fun deleteAccount(@Path("userId") userId: String): Completable

    /**
     * Takes a page but no page size.
     */
    @GET("videos/{id}/comments")
    fun listCommentsForVideo(@Path("id") id: Long, @Query("page") page: Int): Single<ItemListPage<Comment>>

    /**
     * [url] is the comments' address of the video the comment is on.
     */
    @GET("comments/{commentId}/replies")
    fun listRepliesForComment(@Path("commentId") commentId: Long, @Query("url") url: String, @Query("page") page: Int): Single<RepliesPage>

    /**
     * The body is written by the Gson converter, so its properties go out in snake case.
     */
    @POST("comments")
    fun postComment(@Body comment: NewComment): Single<Comment>

    /**
     * Sends no body; only success or failure comes back.
     */
    @POST("comments/{commentId}/report")
    fun reportComment(@Path("commentId") commentId: Long): Completable

    @DELETE("comments/{commentId}")
    fun deleteComment(@Path("commentId") commentId: Long): Completable

    /**
     * The service unlocks what a store receipt proves bought, or refuses the receipt.
     */
    @POST("receipts")
    fun verifyReceipt(@Body receiptData: ReceiptData): Completable
}
