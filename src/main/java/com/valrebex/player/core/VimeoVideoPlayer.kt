/*
 * Wraps a single, lazily created ExoPlayer and passes its events on to registered listeners. play
 * builds the player on first use, applies the PlaybackInfo's bitrate and height caps, loads a
 * media item and starts a once-a-second progress ticker on the main looper. stop clears the media
 * but keeps the player; removeVideoPlayer releases it. A media item comes from a completed
 * download's request when the video id has one, otherwise from the stream URL and method, with
 * Widevine DRM and side-loaded WebVTT subtitles added as needed.
 */
package com.valrebex.player.core

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.video.VideoSize
import com.valrebex.player.offline.DownloadUtil
import com.valrebex.player.offline.completed
import com.valrebex.player.ott.models.video.OttStream
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

/**
 * The app's one video player: an ExoPlayer made when a video is first played and released by
 * [removeVideoPlayer]. Downloaded videos are read from the download cache, others are streamed.
 */
class VimeoVideoPlayer(private val context: Context) {

    companion object {
        /**
         * One second between progress reports.
         */
        private val PROGRESS_INTERVAL_MS = TimeUnit.SECONDS.toMillis(1)
    }

    /**
     * Copy-on-write, so a callback may add or remove listeners while the set is being iterated.
     */
    private val listeners = CopyOnWriteArraySet<SimpleVimeoVideoPlayerListener>()
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Null before the first play and after removeVideoPlayer.
     */
    var exoPlayer: ExoPlayer? = null
        private set

    /**
     * What the player was last asked to play; null once stopped.
     */
    var playbackInfo: PlaybackInfo? = null
        private set

    /**
     * Reports the position only while playing, but reposts itself on every tick while a player
     * exists; a tick that finds no player ends the chain.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val player = exoPlayer ?: return
            if (player.isPlaying) listeners.forEach { it.onVideoPlayerProgress(player.currentPosition) }
            handler.postDelayed(this, PROGRESS_INTERVAL_MS)
        }
    }

    /**
     * One shared instance, so removeVideoPlayer detaches exactly what createExoPlayer attached.
     */
    private val exoListener = object : Player.Listener {
        // State and play-when-ready changes both report the combined pair through
        // notifyStateChanged.
        override fun onPlaybackStateChanged(playbackState: Int) = notifyStateChanged()

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = notifyStateChanged()

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            // Scales the width by the pixel aspect ratio to give the displayed shape, e.g.
            // 960×1080 with ratio 2.0 gives 1920×1080.
            val width = (videoSize.width * videoSize.pixelWidthHeightRatio).toInt()
            listeners.forEach { it.onVideoSizeChanged(width, videoSize.height) }
        }

        override fun onPlayerError(error: PlaybackException) {
            listeners.forEach { it.onVideoPlayerError(error) }
        }
    }

    fun addVideoPlayerListener(listener: SimpleVimeoVideoPlayerListener) {
        listeners.add(listener)
    }

    fun removeVideoPlayerListener(listener: SimpleVimeoVideoPlayerListener) {
        listeners.remove(listener)
    }

    /**
     * Plays [stream] as [playbackInfo] says (start time, quality cap), with [textTracks] side-loaded.
     * Main thread only.
     */
    fun play(playbackInfo: PlaybackInfo, stream: OttStream, textTracks: List<TextTrack>) {
        // Reuses the current player; only the first call, or the first after removeVideoPlayer,
        // creates one.
        val player = exoPlayer ?: createExoPlayer().also { exoPlayer = it }
        this.playbackInfo = playbackInfo
        (player.trackSelector as? DefaultTrackSelector)?.let { trackSelector ->
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setMaxVideoBitrate(playbackInfo.maxBitrate)
                    .setMaxVideoSize(Int.MAX_VALUE, playbackInfo.maxVideoHeight)
            )
        }
        // Replaces any current item and starts at initialTime turned from seconds to milliseconds,
        // e.g. 90 gives 90000.
        player.setMediaItem(mediaItem(playbackInfo, stream, textTracks), TimeUnit.SECONDS.toMillis(playbackInfo.initialTime))
        player.prepare()
        player.playWhenReady = true
        // Removing first keeps a single ticker chain when play is called again.
        handler.removeCallbacks(progressTicker)
        handler.post(progressTicker)
    }

    /**
     * Shows [textTrack] (picked by its language), or no text for null.
     */
    fun selectTextTrack(textTrack: TextTrack?) {
        // Does nothing before the first play or after the player is released.
        val player = exoPlayer ?: return
        // Null turns text tracks off; otherwise the track's language is preferred, and tracks with
        // no declared language may also be chosen.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, textTrack == null)
            .setPreferredTextLanguage(textTrack?.languageCode)
            .setSelectUndeterminedTextLanguage(true)
            .build()
    }

    /**
     * Keeps the ExoPlayer and its listener for the next play; only the media, the ticker and
     * playbackInfo go.
     */
    fun stop() {
        handler.removeCallbacks(progressTicker)
        playbackInfo = null
        exoPlayer?.run {
            stop()
            clearMediaItems()
        }
    }

    /**
     * Stops and releases the ExoPlayer; the next [play] makes a new one.
     */
    fun removeVideoPlayer() {
        // The ticker goes first, so no tick stays queued for a released player.
        handler.removeCallbacks(progressTicker)
        playbackInfo = null
        exoPlayer?.run {
            removeListener(exoListener)
            release()
        }
        exoPlayer = null
        // With exoPlayer now null, listeners get playWhenReady false and STATE_IDLE.
        notifyStateChanged()
    }

    private fun notifyStateChanged() {
        // Read once, so a missing player maps to false and STATE_IDLE.
        val player = exoPlayer
        listeners.forEach { it.onVideoPlayerStateChanged(player?.playWhenReady == true, player?.playbackState ?: Player.STATE_IDLE) }
    }

    private fun createExoPlayer(): ExoPlayer {
        val downloadUtil = DownloadUtil.getInstance(context)
        // Read-only over the download cache: streamed media passes through without being stored.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(downloadUtil.downloadCache)
            .setUpstreamDataSourceFactory(DefaultDataSource.Factory(context, downloadUtil.dataSourceFactory))
            .setCacheWriteDataSinkFactory(null)
        // Media sources read through the cache data source, so downloaded media plays offline;
        // play later casts this DefaultTrackSelector to set its caps.
        return ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setTrackSelector(DefaultTrackSelector(context))
            .build()
            .also { it.addListener(exoListener) }
    }

    private fun mediaItem(playbackInfo: PlaybackInfo, stream: OttStream, textTracks: List<TextTrack>): MediaItem {
        // A download counts only once completed; it is keyed by the video id as a decimal string,
        // e.g. 42 gives "42".
        val download = DownloadUtil.getInstance(context).downloadTracker.getDownload(playbackInfo.videoId.toString())?.takeIf { it.completed }
        // Uses the download's own request when there is one; otherwise the stream URL (empty when
        // null) with the DASH or HLS MIME type from the method, or null for any other method,
        // which leaves the type to ExoPlayer.
        val builder = download?.request?.toMediaItem()?.buildUpon() ?: MediaItem.Builder().setUri(stream.url.orEmpty()).setMimeType(
            when (stream.method) {
                "dash" -> MimeTypes.APPLICATION_MPD
                "hls" -> MimeTypes.APPLICATION_M3U8
                else -> null
            }
        )
        val licenseUrl = stream.drmLicenseUrl
        // DRM is added when either a licence URL or an offline key set exists, as Widevine with
        // whichever of the two is present.
        if (licenseUrl != null || playbackInfo.offlineLicenseId != null) {
            builder.setDrmConfiguration(
                MediaItem.DrmConfiguration.Builder(C.WIDEVINE_UUID).setLicenseUri(licenseUrl).setKeySetId(playbackInfo.offlineLicenseId).build()
            )
        }
        // Each text track is side-loaded as WebVTT with the track id as a string; a null URL
        // parses as an empty URI.
        builder.setSubtitleConfigurations(textTracks.map { track ->
            MediaItem.SubtitleConfiguration.Builder(Uri.parse(track.url.orEmpty()))
                .setId(track.id.toString())
                .setMimeType(MimeTypes.TEXT_VTT)
                .setLanguage(track.languageCode)
                .setLabel(track.label)
                .build()
        })
        return builder.build()
    }
}
