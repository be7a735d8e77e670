package tv.vhx.video

import com.valrebex.player.core.ImmutableStreamProvider
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.offline.toPlaybackInfoBuilder
import com.valrebex.player.ott.models.video.OttStreamProvider
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.util.download.DLManager

/**
 * Plays the video's stream as the API delivers it.
 */
internal val OttVideo.playbackInfoBuilder: PlaybackInfo.Builder
    get() = PlaybackInfo.Builder(OttStreamProvider(id))
        .setVideoId(id)
        .setVideoTitle(title)
        .setVideoDescription(description)
        .setIsLive(isLiveVideo)

/**
 * Plays the download: the player's from its cache, a legacy one from its file.
 */
internal val OfflineVideo.playbackInfoBuilder: PlaybackInfo.Builder
    get() = (DLManager.getVideoDownload(id)?.toPlaybackInfoBuilder()
        ?: PlaybackInfo.Builder(ImmutableStreamProvider(legacyPath.orEmpty())).setVideoId(id).setOfflineLicenseId(offlineLicenseId))
        .setVideoTitle(title)
