/*
 * Draws a player screen from a State and a PlayerAdapter. Inside a FrameLayout it stacks a video
 * surface, a centred spinner and message, a top-start live badge and a bottom row of controls. The
 * caller passes a whole State to render on every change, and render works out each child's
 * visibility, text and icon again from that State alone. The view therefore keeps no playback
 * state of its own between calls. The callbacks are read only when a tap happens, so they can be
 * set or replaced after the view is built.
 */
package tv.vhx.video.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.valrebex.player.core.TextTrack
import tv.vhx.R
import tv.vhx.api.models.video.Duration
import tv.vhx.ui.live.PlayerLiveBadgeState
import tv.vhx.util.TimecodeFormatter

/**
 * The phone player: the video with its text, and controls drawn from a [State]. Taps on the
 * controls go to [onAction]; a tap on the video shows the controls.
 */
class PlayerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * render reads isPlaying only to choose the play/pause icon: PLAYING shows the pause icon,
     * while PAUSED and ENDED both show the play icon.
     */
    enum class PlaybackState(val isPlaying: Boolean) {
        PLAYING(true),
        PAUSED(false),
        ENDED(false)
    }

    /**
     * With the defaults, playbackActions is empty, and render shows a button only when its entry
     * is true, so every control button starts hidden even though controlsVisible is true.
     */
    data class State(
        val isLoading: Boolean = false,
        val playbackState: PlaybackState? = null,
        val currentTime: Duration = Duration(0),
        val videoDuration: Duration = Duration(0),
        /**
         * The actions the controls offer, each with whether it is enabled.
         */
        val playbackActions: Map<PlayerAdapter.Action, Boolean> = emptyMap(),
        val controlsVisible: Boolean = true,
        val title: String = "",
        val message: String? = null,
        val error: Exception? = null,
        val liveBadge: PlayerLiveBadgeState = PlayerLiveBadgeState.invisibleLiveBadgeState,
        val textTracks: List<TextTrack> = emptyList(),
        val selectedTextTrack: TextTrack? = null
    )

    /**
     * Called by every control's click listener with the action that control was built with; while
     * it is null, taps on the controls do nothing.
     */
    var onAction: ((PlayerAdapter.Action) -> Unit)? = null
    /**
     * Fired by the frame's own click listener. Clicks on controls that have their own listeners go
     * to onAction instead.
     */
    var onTap: (() -> Unit)? = null

    /**
     * The library's controller is turned off so that the row built below is the only set of
     * controls on screen.
     */
    private val videoView = StyledPlayerView(context).apply {
        useController = false
        setShutterBackgroundColor(Color.BLACK)
    }
    private val progressBar = ProgressBar(context)
    private val messageText = TextView(context).apply { setTextColor(Color.WHITE) }
    private val liveBadgeText = TextView(context).apply { setTextColor(Color.WHITE) }
    private val timeText = TextView(context).apply { setTextColor(Color.WHITE) }
    /**
     * Each button's action is bound here, once. render changes only its visibility and, for
     * play/pause, its icon.
     */
    private val previousButton = controlButton(android.R.drawable.ic_media_previous, R.string.player_skip_previous_button, PlayerAdapter.Action.SkipPrevious)
    private val playPauseButton = controlButton(android.R.drawable.ic_media_play, R.string.player_play_pause_button, PlayerAdapter.Action.PlayPause)
    private val nextButton = controlButton(android.R.drawable.ic_media_next, R.string.player_skip_next_button, PlayerAdapter.Action.SkipNext)
    /**
     * Unlike the other controls this is a text view, but its click still goes through onAction,
     * and render shows, hides or dims it.
     */
    private val subtitlesButton = TextView(context).apply {
        setText(R.string.player_subtitles_button)
        setTextColor(Color.WHITE)
        setOnClickListener { onAction?.invoke(PlayerAdapter.Action.Subtitles) }
    }
    /**
     * The order of this list is the left-to-right order of the controls in the row.
     */
    private val controls = LinearLayout(context).apply {
        gravity = Gravity.CENTER_VERTICAL
        listOf(previousButton, playPauseButton, nextButton, timeText, subtitlesButton).forEach { addView(it) }
    }

    /**
     * Children are added in drawing order: the video goes at the bottom and the controls on top,
     * so the overlays are never covered by the surface.
     */
    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(progressBar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(messageText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        addView(liveBadgeText, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START))
        addView(controls, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        setOnClickListener { onTap?.invoke() }
    }

    /**
     * The adapter's player is attached again on every call, so a new player from the adapter shows
     * without any extra step.
     */
    fun render(state: State, playerAdapter: PlayerAdapter) {
        videoView.player = playerAdapter.player.exoPlayer
        progressBar.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        messageText.text = state.message
        messageText.visibility = if (state.message.isNullOrEmpty()) View.GONE else View.VISIBLE
        // The badge shows only when the state asks for it and the adapter reports a live stream;
        // either one being false hides it.
        liveBadgeText.visibility = if (state.liveBadge.visible && playerAdapter.isLive) View.VISIBLE else View.GONE
        // The title string and the label are joined with a space after dropping empty parts; for
        // example, title "A" with label "" gives "A", not "A ".
        liveBadgeText.text = listOf(context.getString(state.liveBadge.titleResourceId), state.liveBadge.label).filter { it.isNotEmpty() }.joinToString(" ")
        controls.visibility = if (state.controlsVisible) View.VISIBLE else View.GONE
        // A null playbackState counts as not playing and shows the play icon.
        playPauseButton.setImageResource(if (state.playbackState?.isPlaying == true) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
        timeText.text = TimecodeFormatter.formatWithDuration(state.currentTime.millis, state.videoDuration.millis)
        // Time is hidden for live streams and when the duration is zero or less in seconds, as
        // with the default Duration(0).
        timeText.visibility = if (playerAdapter.isLive || state.videoDuration.seconds <= 0) View.GONE else View.VISIBLE
        // A missing action or an action mapped to false hides its button instead of disabling it.
        listOf(
            previousButton to PlayerAdapter.Action.SkipPrevious,
            playPauseButton to PlayerAdapter.Action.PlayPause,
            nextButton to PlayerAdapter.Action.SkipNext,
            subtitlesButton to PlayerAdapter.Action.Subtitles
        ).forEach { (button, action) ->
            button.visibility = if (state.playbackActions[action] == true) View.VISIBLE else View.GONE
        }
        // With no selected text track, the subtitles control is dimmed to half opacity but stays
        // clickable.
        subtitlesButton.alpha = if (state.selectedTextTrack != null) 1f else 0.5f
    }

    /**
     * Builds an icon button with a transparent background and a spoken description, and sends taps
     * to onAction with the given action.
     */
    private fun controlButton(@DrawableRes icon: Int, @StringRes description: Int, action: PlayerAdapter.Action) = ImageButton(context).apply {
        setImageResource(icon)
        contentDescription = context.getString(description)
        setBackgroundColor(Color.TRANSPARENT)
        setOnClickListener { onAction?.invoke(action) }
    }
}
