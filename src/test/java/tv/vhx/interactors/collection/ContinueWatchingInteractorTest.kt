/*
 * Records watch progress through ContinueWatchingInteractor.storeContinueWatching, then reads the
 * resume record stored locally under a collection id to check when a video counts as watched and
 * when a record is removed. watched turns seconds into the milliseconds ContinueWatchingInfo
 * takes. nextVideoStoredFor polls resume storage because the save completes on another thread. In
 * the second test, the resume lookup must come between the two watches.
 */
package tv.vhx.interactors.collection

import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.StandInApi
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.collection.ContinueWatchingInteractor.ContinueWatchingInfo
import tv.vhx.testing.awaitUntil
import tv.vhx.ui.item.ContextParent

@RunWith(RobolectricTestRunner::class)
class ContinueWatchingInteractorTest {

    @get:Rule
    val api = StandInApi()

    /**
     * Season 104 sits under series 103; the first test expects progress in the season to be stored
     * under 103, not 104.
     */
    private val series = ContextParent.Collection.Series(103, null, null)
    private val season = ContextParent.Collection.Season(104, null, series)

    /**
     * Seconds in, milliseconds out: watched(3600, 3240, ...) passes 3_600_000 and 3_240_000.
     */
    private fun watched(durationSeconds: Long, atSeconds: Long, nextVideoId: Long?, contextParent: ContextParent) =
        ContinueWatchingInteractor.storeContinueWatching(
            ContinueWatchingInfo(TimeUnit.SECONDS.toMillis(durationSeconds), TimeUnit.SECONDS.toMillis(atSeconds), nextVideoId, contextParent)
        )

    /**
     * Saves run on the IO scheduler: waits a little for one.
     */
    private fun nextVideoStoredFor(collectionId: Long): Long? {
        val resumeInfo = BrandInteractor.siteApiClient.siteStorage.localResumeInfo()
        // Tries 20 times with a 25 ms sleep between tries, about half a second in all. runCatching
        // swallows a failed or missing read and the loop tries again. The return inside it leaves
        // the function with the first video id read, and null after the last try means no record.
        repeat(20) {
            runCatching { return resumeInfo.get(collectionId).subscribeOn(Schedulers.io()).blockingGet().videoId }
            Thread.sleep(25)
        }
        return null
    }

    @Test
    fun aVideoIsCompleteAtNinetyPercentWithAtMostFiveMinutesLeftOrWhenShort() {
        // 90% of an hour leaves six minutes: not complete yet
        watched(3600, 3240, nextVideoId = 2, contextParent = season)
        // 3240 of 3600 seconds is exactly 90%, but 360 seconds remain, over five minutes, so no
        // record is expected under 103.
        assertNull(nextVideoStoredFor(103))

        // An episode resumes its series at the next video
        watched(3600, 3400, nextVideoId = 3, contextParent = season)
        // 3400 of 3600 leaves 200 seconds at about 94%. The next video, 3, is expected under the
        // series 103 rather than the season 104.
        assertEquals(3L, nextVideoStoredFor(103))

        // Under two minutes, any point past the first second completes it
        watched(100, 2, nextVideoId = 8, contextParent = ContextParent.Collection.Season(107, null, null))
        // With no series above it, the season 107 itself is expected to key the record.
        assertEquals(8L, nextVideoStoredFor(107))
    }

    @Test
    fun finishingTheLastVideoAfterAResumeLookupDeletesTheCollectionsResumeRecord() {
        val series = ContextParent.Collection.Series(110, null, null)
        watched(3600, 3400, nextVideoId = 5, contextParent = series)
        assertEquals(5L, nextVideoStoredFor(110))
        // A lookup starts afresh: the guards are reset
        ContinueWatchingInteractor.getResumeVideoForCollection(110, BrandInteractor.siteApiClient).subscribe({}, {})

        // 3500 of 3600 leaves 100 seconds, completing the video; a null next video means nothing
        // follows it.
        watched(3600, 3500, nextVideoId = null, contextParent = series)
        // Polls rather than checks once, because the deletion lands after the save runs;
        // nextVideoStoredFor returns null once the record is gone.
        awaitUntil { nextVideoStoredFor(110) == null }
    }
}
