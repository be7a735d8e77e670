package tv.vhx.tv

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.TitleViewAdapter
import tv.vhx.R

/**
 * The title of the TV's Leanback screens: a title and, under it, a subtitle (`subtitle_text`)
 * that a screen fills itself. There is no search affordance: search is a page of the home.
 */
class TvTitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs), TitleViewAdapter.Provider {

    /**
     * This is lazy, since the child views exist only once the layout has been inflated into this
     * view.
     */
    private val titleText: TextView by lazy { findViewById(R.id.title_text) }

    private val adapter = object : TitleViewAdapter() {
        // Null tells Leanback there is no search affordance to show or focus.
        override fun getSearchAffordanceView(): View? = null

        override fun setTitle(titleText: CharSequence?) {
            this@TvTitleView.titleText.text = titleText
        }

        // Badges are ignored, so only the title text is shown.
        override fun setBadgeDrawable(drawable: Drawable?) = Unit
    }

    override fun getTitleViewAdapter(): TitleViewAdapter = adapter
}
