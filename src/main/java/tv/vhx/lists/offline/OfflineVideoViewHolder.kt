/*
 * Fills one offline-video list cell from an OfflineVideoWithDownload. bind sets the thumbnail,
 * title and parent name, then the download state: icon, progress bar, cancel button, and a status
 * line whose text and color follow the state integer and the bitmask of unmet requirements. The
 * private resolve helpers turn those values into display text and color.
 */
package tv.vhx.lists.offline

import android.os.Build
import android.text.format.Formatter
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.scheduler.Requirements
import tv.vhx.R
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.databinding.OfflineVideoCellBinding
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager

class OfflineVideoViewHolder(val binding: OfflineVideoCellBinding) : RecyclerView.ViewHolder(binding.root) {

    fun bind(videoWithDownload: OfflineVideoWithDownload) {
        bindOfflineVideo(videoWithDownload.video)
        bindDownloadState(videoWithDownload, videoWithDownload.requirementsNotMet)
    }

    fun bindOfflineVideo(offlineVideo: OfflineVideo) {
        ImageHelper.load(binding.offlineVideoThumb, offlineVideo.listThumbnailOrBlank)
        binding.offlineVideoTitle.text = offlineVideo.title
        binding.offlineVideoCollection.text = offlineVideo.parentName
    }

    fun bindDownloadState(videoWithDownload: OfflineVideoWithDownload, notMetRequirements: Int) {
        // The icon resource may be null, in which case the image is cleared.
        val stateDrawableId = resolveDownloadIconResource(videoWithDownload.state, notMetRequirements)
        val stateDrawable = stateDrawableId?.let {
            ContextCompat.getDrawable(itemView.context, it)
        }
        binding.offlineVideoStateIcon.setImageDrawable(stateDrawable)

        binding.offlineVideoProgress.visibility = if (videoWithDownload.state == Download.STATE_COMPLETED)
            View.GONE else View.VISIBLE

        val progress = videoWithDownload.percentDownloaded
        // Animated setProgress needs API 24 (N); older versions set the value directly without
        // animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            binding.offlineVideoProgress.setProgress(progress, true)
        } else {
            binding.offlineVideoProgress.progress = progress
        }

        // Cancel shows for failed and stopped downloads, which includes rows whose stored status
        // was paused, stopped or failed, since those map to the stopped state.
        binding.offlineVideoCancel.visibility = if (videoWithDownload.failed ||
            videoWithDownload.state == Download.STATE_STOPPED
        ) View.VISIBLE else View.GONE

        //Status text
        binding.offlineVideoStateText.text = resolveStateText(videoWithDownload, notMetRequirements)
        binding.offlineVideoStateText.setTextColor(resolveStateTextColor(videoWithDownload.state))
    }

    private fun resolveStateText(videoWithDownload: OfflineVideoWithDownload, notMetRequirements: Int): String {
        // True when either network bit is set in the unmet mask; it only affects the text of
        // queued downloads.
        val noWifi = notMetRequirements and (Requirements.NETWORK or Requirements.NETWORK_UNMETERED) != 0
        return when (videoWithDownload.state) {
            // Completed rows show the downloaded size as a short, locale-formatted string such as
            // "12 MB".
            Download.STATE_COMPLETED -> Formatter.formatShortFileSize(
                itemView.context,
                videoWithDownload.bytesDownloaded
            )
            // Restarting and removing rows share the syncing text with active downloads.
            Download.STATE_DOWNLOADING,
            Download.STATE_RESTARTING,
            Download.STATE_REMOVING -> {
                resolveDownloadingText(videoWithDownload)
            }
            Download.STATE_QUEUED -> {
                when {
                    noWifi -> itemView.context.getString(R.string.library_offline_waiting_wifi_button)
                    else -> itemView.context.getString(R.string.library_offline_queued_button)
                }
            }
            else -> itemView.context.getString(R.string.library_offline_stopped_text)
        }
    }

    private fun resolveDownloadingText(videoWithDownload: OfflineVideoWithDownload): String {
        // A completed download drops the percentage; otherwise 42 gives the syncing text, a
        // bullet, then "42%".
        return if (videoWithDownload.completed) {
            itemView.context.getString(R.string.library_offline_syncing_text)
        } else {
            itemView.context.getString(R.string.library_offline_syncing_text) + " \u2022 " +
                    videoWithDownload.percentDownloaded + "%"
        }
    }

    private fun resolveStateTextColor(state: Int): Int {
        // Completed rows use the theme's secondary text color, and every other state uses a fixed
        // color resource.
        return if (state == Download.STATE_COMPLETED) {
            ThemeManager.getAttributeColor(itemView.context, R.attr.secondaryTextColor)
        } else {
            ContextCompat.getColor(itemView.context, R.color.offline_video_subtitle)
        }
    }
}
