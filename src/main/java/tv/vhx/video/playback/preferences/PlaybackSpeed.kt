package tv.vhx.video.playback.preferences

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import tv.vhx.R

/**
 * The speeds the TV player offers, slowest first; [NORMAL] plays at the video's own pace.
 */
enum class PlaybackSpeed(val value: Float, @StringRes val nameRes: Int, @DrawableRes val drawableRes: Int = R.drawable.tv_playback_speed_icon) {
    /**
     * Declaration order is the cycle order of next and the index indexOf returns, so keep them
     * slowest first.
     */
    HALF(0.5f, R.string.playback_speed_0_5_text),
    THREE_QUARTERS(0.75f, R.string.playback_speed_0_75_text),
    NORMAL(1f, R.string.playback_speed_1_text),
    ONE_AND_A_QUARTER(1.25f, R.string.playback_speed_1_25_text),
    ONE_AND_A_HALF(1.5f, R.string.playback_speed_1_5_text),
    DOUBLE(2f, R.string.playback_speed_2_text);

    /** The speed after this one, back to the slowest after the fastest. */
    val next: PlaybackSpeed
        get() = entries[(ordinal + 1) % entries.size]

    /**
     * Floats are compared exactly: 1.25f gives 3, and 1.1f gives NORMAL's index, 2.
     */
    companion object {
        /** The index of [speed] among [entries], that of [NORMAL] for a speed not offered. */
        fun indexOf(speed: Float): Int = entries.indexOfFirst { it.value == speed }.takeIf { it >= 0 } ?: NORMAL.ordinal
    }
}
