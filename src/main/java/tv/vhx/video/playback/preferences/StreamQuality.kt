package tv.vhx.video.playback.preferences

/**
 * The user's cap on streamed video quality; [AUTO] leaves the choice to the player.
 */
enum class StreamQuality(val maxBitrate: Int, val maxVideoHeight: Int) {
    /**
     * Int.MAX_VALUE puts no limit on bitrate or height.
     */
    AUTO(Int.MAX_VALUE, Int.MAX_VALUE),
    HIGH(8_000_000, 1080),
    MEDIUM(4_000_000, 720),
    LOW(1_500_000, 480)
}
