/*
 * Holds the state for a TV playback screen: it loads video info through OttClient, publishes each
 * result on videoInfoObservable, and then loads an up-next list unless looping is on or the video
 * is a latest live event. Requests in flight are kept per video id in videoInfoRequestMap so they
 * can be cancelled, and results go into videoInfoCache. The first up-next video is prefetched into
 * that cache, so a later loadVideo for it needs no network call. Loading starts in init with the
 * id from the fragment arguments, and onCleared disposes requests and completes the subject.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.valrebex.player.ott.api.FetchListener
import com.valrebex.player.ott.api.OttClient
import com.valrebex.player.ott.models.video.OttVideoInfo
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.io.IOException
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.isLiveEventLatest
import tv.vhx.api.models.video.Video
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.UpNextHelper

class TvPlaybackViewModel private constructor(
    firstVideoId: Long,
    private val contextParent: ContextParent?
) : ViewModel() {

    /**
     * API client of the current site, used to load the up next videos.
     */
    private val siteApiClient = BrandInteractor.siteApiClient

    private var disposable: Disposable? = null
    /**
     * Filled from an IO coroutine and read through hasUpNext and indexOf on other threads, hence a
     * copy-on-write list.
     */
    private val upNextVideos = CopyOnWriteArrayList<Video>()

    /**
     * A key is present while a request for that video is tracked; at most the current load plus
     * one prefetch are held at once.
     */
    private val videoInfoRequestMap = ConcurrentHashMap<Long, Disposable>(2)
    /**
     * Grows with every fetched or prefetched video; nothing here removes entries.
     */
    private val videoInfoCache = ConcurrentHashMap<Long, OttVideoInfo>()

    /**
     * An onError from the fetch listener terminates the subject, and later onNext calls then reach
     * no subscriber.
     */
    val videoInfoObservable = PublishSubject.create<OttVideoInfo>()
    val upNextVideosLiveData = MutableLiveData<List<Video>>()
    var currentVideoId: Long
    var currentVideoInfo: OttVideoInfo? = null

    val hasUpNext: Boolean
        get() = upNextVideos.isNotEmpty()

    val itemContext: ItemContext<OttVideoInfo>?
        get() {
            return currentVideoInfo?.let { ItemContext(it, contextParent) }
        }

    class Factory(private val playbackFragmentArgs: Bundle?) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Missing arguments or a missing key both give id 0.
            val videoId = playbackFragmentArgs?.getLong(TvPlaybackFragment.VIDEO_ID, 0L)
                ?: 0L
            val contextParent = playbackFragmentArgs?.getParcelable<ContextParent?>(TvPlaybackFragment.CONTEXT_PARENT)

            return TvPlaybackViewModel(videoId, contextParent) as T
        }
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        cancelPendingRequests()
        videoInfoObservable.onComplete()
    }

    private val fetchVideoInfoListener = object : FetchListener<OttVideoInfo> {
        override fun onSuccess(item: OttVideoInfo) {
            val video = item.video

            // Removed first so the guard in loadVideo no longer sees this id as pending.
            videoInfoRequestMap.remove(video.id)

            currentVideoInfo = item
            videoInfoObservable.onNext(item)
            videoInfoCache.put(video.id, item)

            // Up-next is only fetched when videos do not loop and the video is not a latest live
            // event.
            if (!VHXApplication.preferences.loopVideos && !video.isLiveEventLatest()) {
                // download up next videos
                viewModelScope.launch(Dispatchers.IO) {
                    try {
                        val upNextHelper = UpNextHelper(siteApiClient, video.id, contextParent)
                        val page = upNextHelper.loadUpNext()
                        // Clear then addAll replaces the list rather than appending to an earlier
                        // page.
                        upNextVideos.clear()
                        upNextVideos.addAll(page.items.filterIsInstance<Video>())
                        upNextVideosLiveData.postValue(upNextVideos)
                        // Runs after the list is filled, so index 0 is the next video to prefetch.
                        prefetchNextVideoInfo()
                    } catch (e: Exception) {
                        upNextVideos.clear()
                        upNextVideosLiveData.postValue(upNextVideos)
                    }
                }
            }
        }

        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
            // Network errors return quietly and leave the subject open, so a later loadVideo can
            // still emit.
            if (throwable is IOException || throwable is SocketException) {
                return
            }

            AnalyticsClient.logException(throwable)
            // A null throwable is replaced so onError always gets a value.
            videoInfoObservable.onError(throwable ?: Exception("Unknown exception"))
        }
    }

    private fun prefetchNextVideoInfo() {
        val nextVideo = upNextVideos.getOrNull(0)
        nextVideo?.let { video ->
            val videoId = video.id
            val disposable = OttClient.instance.getOttVideoInfo(
                videoId,
                VHXApplication.preferences.userId
            )
                .subscribe(
                    { item -> prefetchNextVideoInfoListener.onSuccess(item) },
                    { throwable -> prefetchNextVideoInfoListener.onFailure(throwable) }
                )
            videoInfoRequestMap[videoId] = disposable
        }
    }

    private val prefetchNextVideoInfoListener = object : FetchListener<OttVideoInfo> {
        override fun onSuccess(item: OttVideoInfo) {
            val video = item.video
            // Caches only while the request is still tracked; after cancelPendingRequests removes
            // the key, a late result is dropped.
            if (videoInfoRequestMap[video.id] != null) {
                videoInfoCache[video.id] = item
            }
            videoInfoRequestMap.remove(video.id)
        }

        override fun onFailure(throwable: Throwable?) {
            clearCanceledRequests()
        }
    }

    private fun clearCanceledRequests() {
        // ConcurrentHashMap key iteration tolerates the removals made inside the loop.
        for (videoId in videoInfoRequestMap.keys) {
            val disposable =
                videoInfoRequestMap[videoId]
            if (disposable != null && disposable.isDisposed) {
                videoInfoRequestMap.remove(videoId)
            }
        }
    }

    private fun cancelPendingRequests() {
        // Disposes and forgets every tracked request, including a prefetch of another id.
        for (videoId in videoInfoRequestMap.keys) {
            val disposable =
                videoInfoRequestMap[videoId]
            disposable?.dispose()
            videoInfoRequestMap.remove(videoId)
        }
    }

    fun indexOf(videoId: Long): Int {
        // Gives -1 when the id is not in the up-next list.
        return upNextVideos.indexOfFirst { it.id == videoId }
    }

    fun loadVideo(videoId: Long) {
        // A load already tracked for the current id makes a repeat call a no-op, so duplicate loads
        // are never started. A prefetch of another id is cancelled below and the video loaded.
        if (videoId == currentVideoId && videoInfoRequestMap[videoId] != null) {
            return
        }

        cancelPendingRequests()

        upNextVideos.clear()
        upNextVideosLiveData.postValue(upNextVideos)

        currentVideoId = videoId

        // A cache hit calls onSuccess right away on the calling thread, which sets the current
        // info, emits it and starts a new up-next load.
        val cachedVideo = videoInfoCache[videoId]
        if (cachedVideo == null) {
            val disposable = OttClient.instance.getOttVideoInfo(videoId)
                .subscribe(
                    { item -> fetchVideoInfoListener.onSuccess(item) },
                    { throwable -> fetchVideoInfoListener.onFailure(throwable) }
                )
            videoInfoRequestMap[videoId] = disposable
        } else {
            fetchVideoInfoListener.onSuccess(cachedVideo)
        }
    }

    /**
     * Placed after the listener properties, so they are initialized before any callback from this
     * subscription uses them.
     */
    init {
        currentVideoId = firstVideoId
        val disposable = OttClient.instance.getOttVideoInfo(
            currentVideoId,
            VHXApplication.preferences.userId
        )
            .subscribe(
                { item -> fetchVideoInfoListener.onSuccess(item) },
                { throwable -> fetchVideoInfoListener.onFailure(throwable) }
            )
        videoInfoRequestMap[firstVideoId] = disposable
    }
}
