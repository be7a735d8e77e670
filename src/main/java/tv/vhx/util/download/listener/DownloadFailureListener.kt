/*
 * Listens for download changes and, when the change carries an HTTP data source exception, asks
 * DLManager to download the same item again by its request id.
 */
package tv.vhx.util.download.listener

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.HttpDataSource
import tv.vhx.util.download.DLManager

class DownloadFailureListener : DownloadManager.Listener {

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {

        // Retry downloads that failed with an HTTP data source error.
        if (finalException is HttpDataSource.HttpDataSourceException) {
            // The request id must parse as a Long, or toLong throws.
            DLManager.download(download.request.id.toLong())
        }
    }
}
