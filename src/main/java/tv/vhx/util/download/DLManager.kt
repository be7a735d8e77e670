package tv.vhx.util.download

import android.app.PendingIntent
import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.offline.completed
import com.valrebex.player.offline.getKeySetId
import com.valrebex.player.offline.updateTrackSelectionParams
import com.valrebex.player.ott.api.OttClient
import java.io.File
import java.io.IOException
import java.net.URL
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.DownloadStatusConstants
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.interactors.brand.BrandInteractor

/**
 * The app's offline videos: starts their downloads on the player's downloader, with their text
 * tracks and offline licences, and keeps their rows of the offline-content database in step.
 */
object DLManager {

    /**
     * Of a video's renditions, the one whose smaller side is closest to this, up to it, is downloaded.
     */
    private const val MAX_VIDEO_SMALLER_DIMENSION = 720
    /**
     * Text track files live under filesDir in this folder; clearDownloads deletes the whole
     * folder.
     */
    private const val TEXT_TRACK_DIRECTORY = "text_tracks"

    /**
     * The SupervisorJob keeps one failed launch from cancelling the others, and the handler logs
     * what a launch throws.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e -> AnalyticsClient.logException(e) }
    )

    val context: Context
        get() = VHXApplication.context

    val downloadUtil: DownloadUtil
        get() = DownloadUtil.getInstance()

    /**
     * Download errors are told by toast only while the home screen is shown.
     */
    @Volatile
    var isToastAllowed = false

    fun toast(@StringRes resId: Int) {
        if (isToastAllowed) VHXApplication.showToast(resId)
    }

    /**
     * Starts the download of video [id]; failures are told by toast.
     */
    fun download(id: Long) {
        scope.launch { downloadVideo(id) }
    }

    /**
     * Saves the WebVTT file of [apiTextTrack] in the app's files, then the track as completed. The
     * track stays queued when that fails.
     */
    suspend fun downloadApiTextTrack(apiTextTrack: ApiTextTrack) = withContext(Dispatchers.IO) {
        // Saved as queued first, so a failure below leaves it queued for resumeAllDownloads to
        // fetch again.
        offlineContentApi.save(apiTextTrack.copy(downloadStatus = DownloadStatusConstants.CODE_QUEUED))
        // first throws when the track's id is no longer listed, and the track stays queued.
        val url = OttClient.getInstance().textTracksFor(apiTextTrack.videoId).await().first { it.id == apiTextTrack.id }.url
        val file = getTextTrackFile(apiTextTrack.id)
        // Creates the text_tracks folder on the first download.
        file.parentFile?.mkdirs()
        URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
        offlineContentApi.save(apiTextTrack.copy(downloadStatus = DownloadStatusConstants.CODE_COMPLETED))
    }

    /**
     * For track id 42 this is filesDir/text_tracks/42.vtt.
     */
    fun getTextTrackFile(id: Long): File = File(context.filesDir, "$TEXT_TRACK_DIRECTORY/$id.vtt")

    /**
     * Deletes what the legacy downloader wrote for video [id] at [path].
     */
    fun removeLegacyDownload(id: Long, path: String) {
        val file = File(path.removePrefix("file://"))
        if (file.exists() && !file.deleteRecursively()) throw IOException("Legacy download of video $id not removed: $path")
    }

    /**
     * Download ids are the video id as a decimal string; the listener parses them back with
     * toLong.
     */
    fun getVideoDownload(videoId: Long): Download? = downloadUtil.downloadTracker.getDownload(videoId.toString())

    /**
     * The [com.google.android.exoplayer2.scheduler.Requirements] flags the downloads wait for.
     */
    fun getNotMetRequirements(): Int = downloadUtil.downloadManager.notMetRequirements

    /**
     * Removes every download, the legacy downloader's files, the offline videos and their text tracks.
     */
    fun clearDownloads() {
        // The downloader removes its downloads through the service; the database rows and files
        // are cleared on the scope.
        DownloadService.sendRemoveAllDownloads(context, OfflineVideoDownloadService::class.java, false)
        scope.launch {
            // runCatching lets one legacy file that cannot be removed not stop the rest of the
            // clearing.
            offlineContentApi.getAllVideos().await().forEach { video ->
                video.legacyPath?.let { runCatching { removeLegacyDownload(video.id, it) } }
            }
            VimeoOTTApiClient.clearOfflineContent()
            File(context.filesDir, TEXT_TRACK_DIRECTORY).deleteRecursively()
        }
    }

    /**
     * Resumes the downloader's downloads, after marking stopped the ones it does not know, and
     * fetches the text tracks still queued.
     */
    fun resumeAllDownloads() {
        scope.launch {
            // The migration runs first, so videos the downloader does not know are already marked
            // stopped when the downloads resume.
            newDownloaderMigration()
            DownloadService.sendResumeDownloads(context, OfflineVideoDownloadService::class.java, false)
            downloadQueuedApiTextTracks()
        }
    }

    /**
     * Marks an offline video completed when its download completes, and removes it with its download.
     */
    val offlineVideoStatusListener = object : DownloadManager.Listener {

        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            // Only the completed state updates the row; every other change is ignored here.
            if (!download.completed) return
            val id = download.request.id.toLong()
            scope.launch {
                val video = offlineContentApi.get(id).await()
                offlineContentApi.update(video.copy(downloadStatus = DownloadStatus.COMPLETED))
            }
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            scope.launch { offlineContentApi.delete(download.request.id.toLong()) }
        }
    }

    private suspend fun saveOfflineVideo(id: Long) {
        val video = BrandInteractor.siteApiClient.video(id)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED).firstOrError().await()
        // A video already stored keeps its download order; when the lookup fails, it takes the
        // next order.
        val downloadOrder = runCatching { offlineContentApi.get(id).await().downloadOrder }.getOrNull()
            ?: offlineContentApi.getNextDownloadOrder()
        offlineContentApi.save(OfflineVideo(id, video.title, video.metadata?.parentName, video.listThumbnailOrBlank, DownloadStatus.QUEUED, downloadOrder))
    }

    /**
     * Once the stream of video [id] is prepared: picks its tracks, gets the offline licence when
     * there is a [licenseUrl], stores the video with its licence and text tracks, and hands the
     * download to [OfflineVideoDownloadService].
     */
    class DownloadHelperCallback(private val id: Long, private val licenseUrl: String?) : DownloadHelper.Callback {

        override fun onPrepared(helper: DownloadHelper) {
            // Limits the video to renditions whose smaller side is at most 720 before the request
            // is built from the helper.
            helper.updateTrackSelectionParams(context, MAX_VIDEO_SMALLER_DIMENSION)
            scope.launch {
                try {
                    // The licence comes first, so a licence failure stores nothing and queues no
                    // download. Without a licenseUrl the key set id is null.
                    val keySetId = licenseUrl?.let { helper.getKeySetId(it) }
                    saveOfflineVideo(id)
                    offlineContentApi.updateLicense(id, licenseUrl, offlineLicenseId = keySetId)
                    downloadApiTextTracks(id)
                    // The request id is the video id as a string; the key set id ties the download
                    // to the stored offline licence.
                    val request = helper.getDownloadRequest(id.toString(), null).copyWithKeySetId(keySetId)
                    DownloadService.sendAddDownload(context, OfflineVideoDownloadService::class.java, request, false)
                } catch (e: Exception) {
                    toast(R.string.library_offline_download_generic_title_error)
                    AnalyticsClient.logException(e)
                } finally {
                    // Released whether the download was handed over or failed; the helper is not
                    // used after this.
                    helper.release()
                }
            }
        }

        /**
         * A failed prepare also releases the helper, since onPrepared will not run.
         */
        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            helper.release()
            toast(R.string.library_offline_download_generic_title_error)
            AnalyticsClient.logException(e)
        }
    }
}

val offlineContentApi: VimeoOTTApiClient.OfflineContentApi
    get() = VimeoOTTApiClient.offlineContentApi

/**
 * The property's getter already takes the JVM name getOfflineContentApi with the same signature,
 * so this function is renamed.
 */
@JvmName("offlineContentApi")
fun getOfflineContentApi(): VimeoOTTApiClient.OfflineContentApi = offlineContentApi

/**
 * [flags] with [PendingIntent.FLAG_IMMUTABLE], which Android 12 and later require of a pending intent.
 */
fun orImmutableFlag(flags: Int): Int = flags or PendingIntent.FLAG_IMMUTABLE

/**
 * The icon of a download in [state], a [Download] state (null or another value: not downloaded),
 * given the requirements it waits for; null for none.
 */
@DrawableRes
fun resolveDownloadIconResource(state: Int?, notMetRequirements: Int): Int? = when (state) {
    Download.STATE_COMPLETED -> R.drawable.ic_download_completed
    // A queued download held back by unmet requirements shows as waiting, not as in progress.
    Download.STATE_QUEUED -> if (notMetRequirements != 0) R.drawable.ic_download_waiting else R.drawable.ic_download_in_progress
    Download.STATE_DOWNLOADING, Download.STATE_RESTARTING -> R.drawable.ic_download_in_progress
    Download.STATE_STOPPED, Download.STATE_FAILED -> R.drawable.ic_download_stopped
    // A download being removed shows no icon.
    Download.STATE_REMOVING -> null
    else -> R.drawable.ic_download
}
