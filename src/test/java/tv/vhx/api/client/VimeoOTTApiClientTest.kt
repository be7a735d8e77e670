package tv.vhx.api.client

import android.os.Looper
import com.valrebex.player.ott.models.video.LiveStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.StandInApi
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.controllers.ProtectedAccountException
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.search.SearchFilter
import tv.vhx.search.SearchFilterOption

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {

    @get:Rule
    val api = StandInApi()

    private val site = VimeoOTTApiClient.site(1)

    @Test
    fun readsCategoriesAndCollectionItemsSortedAndPaged() {
        assertEquals(listOf(101L, 102L), site.categories(1).blockingGet().items.map { it.id })

        val season = site.collection(104)
        // Only the first page forces an update; the second page is read with the same sort so that
        // paging stays consistent.
        val firstPage = season.items(page = 1, pageSize = 2, forceUpdate = true, sortBy = "alphabetical").blockingFirst()
        val secondPage = season.items(page = 2, pageSize = 2, sortBy = "alphabetical").blockingFirst()

        assertEquals(listOf("Northern Lights: Arrival", "Northern Lights: The Signal"), firstPage.items.map { it.title })
        // The total counts every item in the season, 3, even though a page of size 2 holds only
        // two; the third item ends up on page 2.
        assertEquals(3, firstPage.pagination.total)
        assertEquals(listOf("Northern Lights: Whiteout"), secondPage.items.map { it.title })
    }

    @Test
    fun fetchesAVideoByEachStrategy() {
        val video = site.video(9)

        // LOCAL fails before anything is stored, and the REMOTE fetch on the next line is what
        // stores the copy that LOCAL then reads, so these lines must stay in this order.
        assertTrue(runCatching { video.get(FetchPriorityStrategy.LOCAL).blockingFirst() }.isFailure)
        assertEquals("Ocean Worlds: The Deep", video.get(FetchPriorityStrategy.REMOTE).blockingFirst().title)
        assertEquals(9L, video.get(FetchPriorityStrategy.LOCAL).blockingFirst().id)
        // The stored copy first, then a fresh one from the API
        assertEquals(2, video.get(FetchPriorityStrategy.COMBINED).toList().blockingGet().size)
    }

    @Test
    fun searchesVideosWithAFilter() {
        // Maps a filter to the options chosen for it; here the genre is narrowed to Thriller,
        // leaving only video 3 among the "northern lights" results.
        val thrillers = mapOf(SearchFilter("genre") to setOf(SearchFilterOption("Thriller")))

        val results = site.searchApi.videos("northern lights", thrillers).blockingGet()

        assertEquals(listOf(3L), results.items.map { it.id })
    }

    @Test
    fun postsACommentAndAReplyThenListsThem() {
        // Posting needs a signed-in user, so the token from signIn is stored before the client is
        // used.
        api.signIn("alice@mail.example", "alice-pass-1")
        val comments = VimeoOTTApiClient.ItemCommentsApiClient(Video().apply { id = 1 })

        val posted = comments.post("Hello from the station").blockingGet()
        // The reply is posted under the comment the service returned, so comment(posted) has the
        // id it needs.
        comments.comment(posted).post("A reply").blockingGet()

        assertTrue(comments.comments().blockingGet().items.any { it.message == "Hello from the station" })
        assertEquals(listOf("A reply"), comments.comment(posted).replies().blockingGet().items.map { it.message })
    }

    @Test
    fun addsToAndRemovesFromMyList() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val myList = site.user("1001").myListApi
        // The request body names the item by a string id and a type; the same map is used for both
        // adding and removing.
        val video = hashMapOf<String, String?>("item_id" to "2", "item_type" to "video")

        myList.add(video).blockingAwait()
        assertTrue(myList.items().blockingGet().items.any { it is Video && it.id == 2L })
        myList.remove(video).blockingAwait()
        assertFalse(myList.items().blockingGet().items.any { it is Video && it.id == 2L })
    }

    @Test
    fun keepsTheNewerOfTheLocalAndRemotePlayStates() {
        api.signIn("alice@mail.example", "alice-pass-1")
        val playStates = site.user("1001").playStateApi

        // Sends timecode 900 for video 2, which is then readable both through the video and
        // through the user's play-state list.
        site.video(2).updatePlayState(900, 1380).blockingAwait()
        assertEquals(900L, site.video(2).playState().blockingGet().timecode)
        assertEquals(900L, playStates.updatePlayStateFor(listOf(2)).blockingGet().single().timecode)

        // An older local state gives way to the service's, which has the 900 s the app sent it
        site.siteStorage.playStates().save(PlayState(videoId = 2, timecode = 50, timestamp = 0)).blockingAwait()
        // The local state has timestamp 0, so the service's newer 900 wins over the stored 50.
        assertEquals(900L, playStates.updatePlayStateFor(listOf(2)).blockingGet().single().timecode)
    }

    @Test
    fun listsPurchasesWithTheExpiredOnes() {
        // Product 201 is granted with no end, and 204 with an end that has already passed, so only
        // 204 counts as expired.
        api.grant("1002", 201)
        api.grant("1002", 204, "2024-01-03T00:00:00Z")
        api.signIn("bob@mail.example", "bob-pass-2")
        val purchases = site.user("1002").purchasesApi

        val products = purchases.items().blockingGet().items

        // Expired purchases are still listed among the items.
        assertEquals(setOf(201L, 204L), products.filterIsInstance<PurchasedProduct>().map { it.id }.toSet())
        assertEquals(listOf(204L), purchases.listExpired().blockingGet().map { it.productId })
    }

    @Test
    fun readsTheLiveEventStatus() {
        val status = site.liveEvent(301).getStatus().blockingGet()

        assertEquals(12L, status.latestVideoId)
        assertEquals(LiveStatus.STARTED, status.liveStatus)
    }

    @Test
    fun refusesToDeleteAProtectedAccount() {
        // The protected-account check uses the stored user email.
        VHXApplication.preferences.userEmail = "protected.account@mail.example"

        // The refusal comes back as the Single's value rather than as an error, so blockingGet
        // returns the exception instead of throwing it.
        val error = site.user("1003").accountApi.delete().blockingGet()

        assertTrue(error is ProtectedAccountException)
    }

    /**
     * Negative collection ids are system collections, and asking for one with no signed-in user
     * throws as soon as get is called.
     */
    @Test(expected = UserNotAuthenticatedException::class)
    fun refusesASystemCollectionWithoutASignedInUser() {
        site.collection(-2).get()
    }

    @Test
    fun endsTheSessionWhenTheServiceRefusesToRefreshTheToken() {
        // The stored token has an expired access token and a revoked refresh token, so the refresh
        // attempt is refused.
        VHXApplication.preferences.privateOAuthToken = OAuthToken(accessToken = "expired", refreshToken = "revoked", userId = "1001")
        VHXApplication.preferences.userId = "1001"

        val error = runCatching { site.user("1001").myListApi.items().blockingGet() }.exceptionOrNull()
        // The main looper is run so that the value posted to the LiveData is delivered before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(401, (error as HttpException).code())
        assertEquals("invalid_token", RestClient.invalidRefreshTokenLiveData.value)
        // After the refusal, the stored token's refresh token is replaced with the same
        // "invalid_token" marker.
        assertEquals("invalid_token", VHXApplication.preferences.privateOAuthToken?.refreshToken)
    }
}
