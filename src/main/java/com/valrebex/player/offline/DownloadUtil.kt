package com.valrebex.player.offline

import android.content.Context
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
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

    private val databaseProvider = StandaloneDatabaseProvider(context)

    val downloadCache = SimpleCache(File(context.getExternalFilesDir(null) ?: context.filesDir, DOWNLOAD_DIRECTORY), NoOpCacheEvictor(), databaseProvider)

    val downloadManager = DownloadManager(context, databaseProvider, downloadCache, DefaultHttpDataSource.Factory(), Executors.newFixedThreadPool(DOWNLOAD_THREADS))

    val downloadTracker = DownloadTracker(downloadManager)

    companion object {
        private const val DOWNLOAD_DIRECTORY = "downloads"
        private const val DOWNLOAD_THREADS = 2

        private var instance: DownloadUtil? = null

        @Synchronized
        fun getInstance(): DownloadUtil = instance ?: DownloadUtil(VHXApplication.context.applicationContext).also { instance = it }
    }
}
