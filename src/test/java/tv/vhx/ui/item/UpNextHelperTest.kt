package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.StandInApi
import tv.vhx.interactors.brand.BrandInteractor

@RunWith(RobolectricTestRunner::class)
class UpNextHelperTest {

    @get:Rule
    val api = StandInApi()

    /**
     * Parent series of season 105 in the contexts below.
     */
    private val series = ContextParent.Collection.Series(103, null, null)

    private fun upNextIds(videoId: Long, contextParent: ContextParent) = runBlocking {
        // Every up-next entry must be an Item; anything else fails the cast.
        UpNextHelper(BrandInteractor.siteApiClient, videoId, contextParent).loadUpNext().items.map { (it as Item).id }
    }

    @Test
    fun followsTheSeasonAndFallsBackToTheSeasonsOfTheSeries() {
        // Video 4 in season 105: next comes video 5.
        assertEquals(listOf(5L), upNextIds(4, ContextParent.Collection.Season(105, null, series)))
        // Opened from the series page, which stored its seasons: they are tried in turn
        BrandInteractor.siteApiClient.collection(103).items(forceUpdate = true).blockingFirst()
        // From video 1, the series gives videos 2 and 3.
        assertEquals(listOf(2L, 3L), upNextIds(1, series))
        // A season that does not hold the video answers 400: the series' other seasons are tried
        assertEquals(listOf(2L, 3L), upNextIds(1, ContextParent.Collection.Season(105, null, series)))
    }
}
