/*
 * Turns each loaded season into an option and submits them to the dialog's adapter. The option
 * whose id equals the id in the dialog's arguments is marked selected.
 */
package tv.vhx.collection.season

import androidx.paging.PagingData
import androidx.paging.map
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/**
 * Lists the loaded seasons in the dialog's adapter, the one the dialog was opened with selected.
 */
class SeasonSelectionDialogCollectBlock(
    private val dialog: SeasonSelectionDialog,
    private val loaded: Flow<PagingData<Item>>,
    private val adapter: SeasonOptionsAdapter,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // getLong returns 0 when the argument is absent.
        val selectedSeasonId = dialog.requireArguments().getLong(SeasonSelectionDialog.SELECTED_SEASON_ID)
        // collectLatest cancels a pending submit when newer paging data arrives. A season without
        // a title shows empty text.
        loaded.collectLatest { seasons ->
            adapter.submitData(seasons.map { SeasonSelectionDialog.SeasonOption(it.id, it.title.orEmpty(), it.id == selectedSeasonId) })
        }
    }
}
