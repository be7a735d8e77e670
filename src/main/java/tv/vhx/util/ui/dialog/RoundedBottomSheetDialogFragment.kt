package tv.vhx.util.ui.dialog

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.R

/**
 * A bottom sheet shown as a card with rounded top corners; subclasses put their content into the
 * card in [onCreateCardView].
 */
abstract class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Inflates the content into [container], the card, attaching it there.
     */
    abstract fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Not attached here: the fragment attaches the returned card itself.
        val card = inflater.inflate(R.layout.dialog_rounded_bottom_sheet, container, false) as ViewGroup
        // The subclass attaches its content to the card; the card is returned whatever it
        // inflates.
        onCreateCardView(inflater, card, savedInstanceState)
        return card
    }

    override fun onStart() {
        // The view has no parent in onCreateView; by onStart it sits in the sheet's frame.
        super.onStart()
        // The sheet's own background would fill the card's rounded corners.
        (view?.parent as? View)?.setBackgroundColor(Color.TRANSPARENT)
    }
}
