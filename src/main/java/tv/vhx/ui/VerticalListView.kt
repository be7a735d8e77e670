package tv.vhx.ui

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical list for layouts, which cannot give a RecyclerView its layout manager here.
 */
class VerticalListView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    init {
        // Set in init, so the list lays out its rows without needing a manager from the layout.
        layoutManager = LinearLayoutManager(context)
    }
}
