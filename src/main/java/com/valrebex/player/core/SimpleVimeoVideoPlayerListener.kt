package com.valrebex.player.core

/**
 * Events of the [VimeoVideoPlayer]; every callback does nothing unless overridden.
 */
interface SimpleVimeoVideoPlayerListener {

    /**
     * [playbackState] is one of ExoPlayer's `Player.STATE_*`.
     */
    fun onVideoPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {}

    /**
     * Told every second while the video plays; [currentTimecode] is in milliseconds.
     */
    fun onVideoPlayerProgress(currentTimecode: Long) {}

    /**
     * [width] is already scaled by the pixel aspect ratio, so it is the displayed width; [height]
     * is the coded height.
     */
    fun onVideoSizeChanged(width: Int, height: Int) {}

    /**
     * Gets the player's PlaybackException when playback fails.
     */
    fun onVideoPlayerError(exception: Exception?) {}
}
