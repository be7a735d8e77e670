/*
 * Opens the details screen for a downloaded video, using the fragment's model to find its context
 * parent and using the video id as the navigation tag; nothing happens if homeActivity is null.
 */
package tv.vhx.lists.offline

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

import tv.vhx.video.VideoDetailsFragment

internal suspend fun OfflineListFragment.openVideoDetails(scope: CoroutineScope, videoWithDownload: OfflineVideoWithDownload) {
    val videoId = videoWithDownload.video.id
    val contextParent = model.findContextParent(videoId)
    val fragment = VideoDetailsFragment.newInstance(videoId, contextParent)

    // Only navigate if the scope hasn't been cancelled in the meantime
    if (scope.isActive) {
        homeActivity?.navigateToFragment(fragment, videoId.toString())
    }
}
