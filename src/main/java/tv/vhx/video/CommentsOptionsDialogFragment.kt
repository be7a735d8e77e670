package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * A bottom sheet listing a comment's options with the adapter it is given.
 */
class CommentsOptionsDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set before the sheet is shown; it is not saved when the sheet is recreated.
     */
    var adapter: RecyclerView.Adapter<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The adapter lives only in memory, so a sheet recreated by the system has nothing to show.
        if (adapter == null) {
            // The state-loss variant, as this can run while state is being restored, after it was
            // saved.
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also {
            it.layoutManager = LinearLayoutManager(inflater.context)
            // A null adapter leaves the list empty until the dismiss takes effect.
            it.adapter = adapter
        }
}
