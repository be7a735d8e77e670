/*
 * The library's empty state on the TV home. The explore button switches the home to its HOME tab
 * through the hosting TvHomeActivity, and the sign-in button opens the auth gate at its sign-in
 * step. refresh sets that button's text and visibility; it runs when the view is created and can
 * be called again while the view exists.
 */
package tv.vhx.tv.home.library

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.TvHomeFragment
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.util.Branded

/**
 * The library with nothing in it: a way to start exploring and, signed out, to sign in.
 */
class TvLibraryEmptyFragment : Fragment(R.layout.fragment_tv_library_empty) {

    /**
     * Null when the host is not a TvHomeActivity; the explore button then does nothing.
     */
    internal val tvHomeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.start_exploring_button).setOnClickListener {
            tvHomeActivity?.navigateToTab(TvHomeFragment.Tab.HOME.id)
        }
        view.findViewById<View>(R.id.sign_in_no_items_button).setOnClickListener {
            // The action is built and invoked at once, on each click.
            NavigateToFragmentAction(this, AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))()
        }
        refresh()
    }

    /**
     * Shows the sign-in action only while nobody is signed in.
     */
    fun refresh() {
        // Without a view, for example before onViewCreated or after the view is destroyed, refresh
        // does nothing.
        val signIn = view?.findViewById<TextView>(R.id.sign_in_no_items_button) ?: return
        // The text depends on whether the brand has disabled sign-up.
        signIn.setText(
            if (Branded.disableSignUp) R.string.library_empty_state_sign_in_text_sign_in_only else R.string.library_empty_state_sign_in_text
        )
        signIn.isVisible = !VHXApplication.preferences.isLoggedIn
    }
}
