package tv.vhx.ui.dialog

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

/**
 * The dialog that picks the order of a list of items.
 */
object SortItemsDialogFactory {

    /** An order, with the value of the API's sort parameter (null: the collection's own order). */
    enum class Ordering(val param: String?, @StringRes val label: Int) {
        Default(null, R.string.sort_items_default_text),
        ReleaseDate("newest", R.string.sort_items_release_date_text),
        Alphabetical("alphabetical", R.string.sort_items_alphabetical_text)
    }

    data class State(
        val selectedOption: Ordering,
        val options: List<Ordering>,
        val onSortOptionSelected: (Ordering) -> Unit,
    )

    /**
     * The checked row is the index of the selected option in [State.options]; if it is not listed,
     * indexOf gives -1 and no row starts checked.
     */
    fun show(context: Context, state: State): AlertDialog =
        AlertDialog.Builder(context)
            .setTitle(R.string.sort_items_title_text)
            .setSingleChoiceItems(
                state.options.map { context.getString(it.label) }.toTypedArray(),
                state.options.indexOf(state.selectedOption)
            ) { dialog, which ->
                state.onSortOptionSelected(state.options[which])
                // Picking a row applies it and closes the dialog at once; there is no confirm
                // button.
                dialog.dismiss()
            }
            .show()
}
