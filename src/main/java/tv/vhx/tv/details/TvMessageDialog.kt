/*
 * Shows a full-screen message dialog and blurs the view of a fragment from the activity's fragment
 * manager behind it. A caller builds it with newInstance, which stores the text in a field, and
 * then calls show. After that, onCreate applies the theme and onCreateView inflates the layout and
 * sets up the blur. Then onViewCreated puts the stored text into the message view, and onStart
 * stretches the window and sets its animation.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlin.collections.getOrNull
import tv.vhx.R
import tv.vhx.extension.fadeIn
import tv.vhx.util.ui.BlurView

class TvMessageDialog : DialogFragment() {

    private var message: SpannableString? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.TvMessageDialog)
    }

    /**
     * The window is sized here because the dialog and its window exist by onStart; MATCH_PARENT on
     * both axes makes the dialog cover the whole screen.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setWindowAnimations(R.style.TvDialogFadeAnimation)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.tv_dialog_message, container, false)
        // Blur the content of the fragment at the top of the back stack behind the dialog
        activity?.supportFragmentManager?.let { fragmentManager ->
            fragmentManager.fragments.getOrNull(fragmentManager.backStackEntryCount - 1)
        }?.let { fragmentAtTop ->
            (view.findViewById<BlurView>(R.id.blurView))?.let { blurView ->
                blurView.alpha = 0f

                (fragmentAtTop.view as? ViewGroup)?.let {
                    // Only a ViewGroup root can act as the blur source; if the root is some other
                    // view, the blur view still fades in but has no source.
                    blurView.setBlurSource(it)
                }

                // The fade starts from the alpha of 0 set just above.
                blurView.fadeIn()
            }

        }

        // With no back stack entries the index is -1, so getOrNull gives null and the blur view is
        // left as inflated.
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.message)?.apply {
            // The message is null unless newInstance set it.
            text = message
        }
    }

    fun show(fm: FragmentManager) {
        // The tag is always the class's canonical name.
        super.show(fm, TvMessageDialog::class.java.canonicalName)
    }

    companion object {
        fun newInstance(message: SpannableString): TvMessageDialog {
            return TvMessageDialog().also {
                it.message = message
            }
        }
    }
}
