package tv.vhx.interactors.collection

import androidx.room.EmptyResultSetException

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Calendar
import java.util.concurrent.TimeUnit

import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent

object ContinueWatchingInteractor {
    data class ContinueWatchingInfo(
            val videoDurationMillis: Long,
            val currentTimeMillis: Long,
            val nextMediaId: Long?,
            val contextParent: ContextParent?
    )

    private const val PLAYED_PERCENTAGE_THRESHOLD_FOR_COMPLETION = 0.90
    private const val MAX_REMAINING_TIME_FOR_COMPLETION = 300
    private const val SHORT_VIDEO_DURATION_THRESHOLD = 120

    /**
     * These two guards are reset whenever a fresh resume lookup starts.
     */
    private var lastDeletedCollectionId: Long? = null
    private var lastSavedVideoId: Long? = null

    fun getResumeVideoForCollection(collectionId: Long, siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<Video> {
        return siteApiClient.collection(collectionId)
                .resume()
                .doOnSubscribe {
                    lastSavedVideoId = null
                    lastDeletedCollectionId = null
                }
                .map { it.items.first() }
                .flatMap {
                    // A server answer replaces the local record, so the stale local entry for this
                    // collection is removed.
                    siteApiClient.siteStorage.localResumeInfo().delete(collectionId).andThen(Single.just(it))
                }
                .onErrorResumeNext {
                    // Logged-out errors are not masked by local data.
                    if (!VHXApplication.preferences.isLoggedIn) {
                        return@onErrorResumeNext Single.error(UserNotAuthenticatedException())
                    }
                    return@onErrorResumeNext getLocalResumeInfo(collectionId)
                            .map { it.videoId.takeIf{ it > 0 } }
                            .flatMap {
                                // A stored videoId of zero or below becomes null, and this
                                // non-null assertion then fails the Single.
                                siteApiClient.video(it!!).get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED).firstOrError()
                    }
                }
    }

    fun storeContinueWatching(continueWatchingInfo: ContinueWatchingInfo) {
        val contextParent = continueWatchingInfo.contextParent ?: return
        val series = contextParent.parent as? ContextParent.Collection.Series
        // Episodes in a series are stored under the series id, so the whole series resumes at one
        // place.
        val collectionId = series?.id ?: contextParent.id

        if (lastDeletedCollectionId != null && lastDeletedCollectionId == collectionId) {
            // Do not allow storing info for a collection that has been proactively deleted without any other pings in between
            return
        }

        if (continueWatchingInfo.nextMediaId != null && continueWatchingInfo.nextMediaId == lastSavedVideoId) {
            // Prevent duplicating collection saves if nothing has changed (a deletion is guarded
            // by lastDeletedCollectionId above)
            return
        }

        val totalDurationSeconds = TimeUnit.MILLISECONDS.toSeconds(continueWatchingInfo.videoDurationMillis)
        val currentTimeSeconds = TimeUnit.MILLISECONDS.toSeconds(continueWatchingInfo.currentTimeMillis)
        // Whole seconds are used, so anything under one second counts as unknown.
        if (totalDurationSeconds < 1 || currentTimeSeconds < 1) {
            // if total duration is unknown or current time is unknown

            // Sometimes video time differences are non-existent or may be less than a second and invalid
            // (which could cause our numbers to be miscalculated); skip this scenario as it is invalid
            return
        }

        val remainingSeconds = totalDurationSeconds - currentTimeSeconds
        // Both rules must hold: at 0.90 of a 3600 s video, 360 s remain, over 300, so it is not
        // yet complete.
        val isValidCompletionPercentage = currentTimeSeconds / totalDurationSeconds.toFloat() >= PLAYED_PERCENTAGE_THRESHOLD_FOR_COMPLETION && remainingSeconds <= MAX_REMAINING_TIME_FOR_COMPLETION

        // Videos under 120 s count as complete at any point past the first second.
        if (isValidCompletionPercentage || totalDurationSeconds < SHORT_VIDEO_DURATION_THRESHOLD) {
            // If we played a significant portion of the video (or if the video is short) and time remaining until
            // end of video is less than 5 minutes, we want to delete this info as we probably completed
            // the video
            if (continueWatchingInfo.nextMediaId != null) {
                //if next video id is null, it means that we will be deleting the collection
                lastSavedVideoId = continueWatchingInfo.nextMediaId
                BrandInteractor.siteApiClient.siteStorage.localResumeInfo().save(LocalResumeInfo(collectionId, continueWatchingInfo.nextMediaId))
                        .subscribeOn(Schedulers.io())
                        .subscribe()

            } else {
                // We will be deleting the collection; no more videos left to play
                lastDeletedCollectionId = collectionId
                // No next video: the record is deleted and further saves for this collection are
                // blocked until the next lookup.
                deleteLocalResumeInfoById(collectionId).subscribeOn(Schedulers.io()).subscribe()
            }
        }
    }

    fun deleteLocalResumeInfoById(collectionId: Long): Completable {
        return BrandInteractor.siteApiClient.siteStorage.localResumeInfo().delete(collectionId)
    }

    private fun getLocalResumeInfo(collectionId: Long): Single<LocalResumeInfo> {
        return BrandInteractor.siteApiClient.siteStorage.localResumeInfo().get(collectionId)
                .flatMap {
                    val cal = Calendar.getInstance()
                    cal.time = it.updatedAt
                    // A record expires continueWatchingExpirationDays after updatedAt; e.g.
                    // updated on the 1st with 30 days, it lasts until the 31st.
                    cal.add(Calendar.DATE, VHXApplication.preferences.continueWatchingExpirationDays.toInt())
                    if (cal.after(Calendar.getInstance())) {
                        Single.just(it)
                    } else {
                        val query = "SELECT * FROM local_resume_info WHERE collectionId = $collectionId"
                        // An expired record is deleted, then reported like a missing row so
                        // callers treat both the same way.
                        deleteLocalResumeInfoById(it.collectionId).andThen(Single.error(EmptyResultSetException(query)))
                    }
                }
    }
}
