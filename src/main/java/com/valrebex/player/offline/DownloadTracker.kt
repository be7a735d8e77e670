/*
 * Mirrors a DownloadManager's downloads in a concurrent map keyed by request id: filled once from
 * the stored downloads, then kept current by the manager's change and removal callbacks.
 */
package com.valrebex.player.offline

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/**
 * Keeps the state of every download of a [DownloadManager], by its request id.
 */
class DownloadTracker(downloadManager: DownloadManager) {

    private val _downloads = ConcurrentHashMap<String, Download>()

    val downloads: Map<String, Download>
        get() = _downloads

    init {
        // Blocks the constructing thread until the stored downloads load, so lookups right after
        // construction see them.
        _downloads.putAll(runBlocking { downloadManager.loadDownloads() })
        downloadManager.addListener(object : DownloadManager.Listener {
            override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
                _downloads[download.request.id] = download
            }

            override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
                _downloads.remove(download.request.id)
            }
        })
    }

    /**
     * Null for unknown ids.
     */
    fun getDownload(id: String): Download? = _downloads[id]
}
