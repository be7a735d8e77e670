package com.valrebex.player.offline

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import java.io.File
import java.util.concurrent.Executors
import tv.vhx.VHXApplication

/**
 * The player's offline downloads: ExoPlayer's [DownloadManager] over its index and the cache that
 * holds the downloaded media.
 */
class DownloadUtil private constructor(context: Context) {

    /**
     * One database holds both the cache index and the download index.
     */
    private val databaseProvider = StandaloneDatabaseProvider(context)

    /**
     * Falls back to internal storage when external storage is unavailable. NoOpCacheEvictor never
     * evicts, so downloads stay until removed.
     */
    val downloadCache = SimpleCache(File(context.getExternalFilesDir(null) ?: context.filesDir, DOWNLOAD_DIRECTORY), NoOpCacheEvictor(), databaseProvider)

    val dataSourceFactory: DataSource.Factory = DefaultHttpDataSource.Factory()

    val renderersFactory: RenderersFactory = DefaultRenderersFactory(context)

    /**
     * At most two downloads run at once.
     */
    val downloadManager = DownloadManager(context, databaseProvider, downloadCache, dataSourceFactory, Executors.newFixedThreadPool(DOWNLOAD_THREADS))

    /**
     * Made after the manager, since it loads the manager's downloads when constructed.
     */
    val downloadTracker = DownloadTracker(downloadManager)

    val downloadNotificationHelper = DownloadNotificationHelper(context, DOWNLOAD_NOTIFICATION_CHANNEL_ID)

    companion object {
        const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "downloads"
        private const val DOWNLOAD_DIRECTORY = "downloads"
        private const val DOWNLOAD_THREADS = 2

        // One instance, because SimpleCache allows only one instance per directory. Access is
        // guarded by @Synchronized.
        private var instance: DownloadUtil? = null

        @Synchronized
        fun getInstance(context: Context = VHXApplication.context): DownloadUtil =
            instance ?: DownloadUtil(context.applicationContext).also { instance = it }

        /**
         * Releases the downloader and its cache; the next [getInstance] makes new ones. Robolectric
         * gives each test a new application, with its own files; one left from an earlier test's
         * application is dropped even where releasing it fails.
         */
        @VisibleForTesting
        @Synchronized
        fun release() {
            try {
                instance?.run {
                    downloadManager.release()
                    // The manager, which writes into the cache, is released first.
                    downloadCache.release()
                }
            } finally {
                instance = null
            }
        }
    }
}
