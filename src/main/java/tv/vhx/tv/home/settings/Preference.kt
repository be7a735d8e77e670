/*
 * Pairs a display name with read and write functions over VHXApplication.preferences. Every get or
 * set of value goes straight to the stored preferences, so nothing is cached here. The two shared
 * instances in the companion read their names from string resources when the companion is first
 * initialised, which needs VHXApplication.context to be ready by then.
 */
package tv.vhx.tv.home.settings

import tv.vhx.Preferences
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * A setting stored in [VHXApplication.preferences], shown under [name]; [value] reads and writes
 * the stored value.
 */
class Preference<T>(
    val name: String,
    private val read: (Preferences) -> T,
    private val write: (Preferences, T) -> Unit,
) {
    /**
     * Each read calls read again, so a change made elsewhere shows up on the next access.
     */
    var value: T
        get() = read(VHXApplication.preferences)
        set(value) = write(VHXApplication.preferences, value)

    companion object {
        val loopVideos = Preference(
            VHXApplication.context.getString(R.string.settings_option_loop_videos_text),
            Preferences::getLoopVideos,
            Preferences::setLoopVideos,
        )

        val continuousPlayback = Preference(
            VHXApplication.context.getString(R.string.settings_option_continuous_playback_text),
            Preferences::getContinuousPlayback,
            Preferences::setContinuousPlayback,
        )
    }
}
