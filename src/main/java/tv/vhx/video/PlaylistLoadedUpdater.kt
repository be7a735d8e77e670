/*
 * Applies a loaded playlist to the view model: it notifies the playback glue when the stored
 * playlist holds any video, then copies the details view state with a new expand state.
 */
package tv.vhx.video

import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.ui.item.ItemDetailsView

internal class PlaylistLoadedUpdater(private val model: VideoDetailsViewModel) {

    fun onPlaylistLoaded(playlist: List<OttVideo>?) {
        // Config the playback glue for the available data
        val isFirstPage: Boolean = model._playlist.value?.firstOrNull() != null
        if (isFirstPage) {
            model.playbackControlGlue.notifyPlaylistLoaded()
        }

        // Nothing changes when there is no state; a null or empty playlist gives AlwaysExpanded,
        // and any video gives Collapsed.
        model._itemDetailsViewState.value?.let { state ->
            model._itemDetailsViewState.value = state.copy(
                expandState = if (playlist?.isNotEmpty() == true) ItemDetailsView.State.ExpandState.Collapsed else ItemDetailsView.State.ExpandState.AlwaysExpanded
            )
        }
    }
}
