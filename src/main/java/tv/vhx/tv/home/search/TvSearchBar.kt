/*
 * Wraps the inflated search_text EditText. Once inflation finishes, it sets the keyboard's action
 * key to search, forwards the full text after every edit to onQueryChanged, and hides the soft
 * keyboard when the search action is pressed.
 */
package tv.vhx.tv.home.search

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import tv.vhx.R

/**
 * The TV search's text field (`search_text`); [onQueryChanged] gets the text as it is typed.
 */
class TvSearchBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    var onQueryChanged: ((String) -> Unit)? = null

    /**
     * The lookup is lazy because the child exists only after inflation, and onFinishInflate is its
     * first use.
     */
    private val editText: EditText by lazy { findViewById(R.id.search_text) }

    override fun onFinishInflate() {
        super.onFinishInflate()
        editText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        // A null Editable is reported as an empty string, so listeners always get a non-null
        // query.
        editText.doAfterTextChanged { onQueryChanged?.invoke(it?.toString().orEmpty()) }
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) hideNativeKeyboard()
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs after the keyboard is hidden.
            false
        }
    }

    fun hideNativeKeyboard() {
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
    }
}
