package tv.vhx.ui.access

import android.app.Activity
import android.content.Intent
import android.net.Uri
import tv.vhx.R

/**
 * Single sign-on through the brand's identity provider: signing out goes through its sign-out
 * page (R.string.sso_sign_out_url), which the home activity opens for [SIGN_OUT_REQUEST_CODE].
 */
object SsoManager {

    /**
     * The home activity must start the sign-out page with this code, or onActivityResult ignores
     * its answer.
     */
    const val SIGN_OUT_REQUEST_CODE = 550

    /**
     * The provider's sign-out page, or null when the brand has none.
     */
    fun signOutIntent(activity: Activity): Intent? {
        // A blank URL means the brand has no sign-out page, so null is returned.
        val url = activity.getString(R.string.sso_sign_out_url).takeIf { it.isNotBlank() } ?: return null
        return Intent(Intent.ACTION_VIEW, Uri.parse(url))
    }

    /**
     * Runs [onSignedOut] when [requestCode] is the answer of the sign-out page.
     */
    fun onActivityResult(requestCode: Int, onSignedOut: () -> Unit) {
        // The result code is not checked; any return from the page counts as signed out.
        if (requestCode == SIGN_OUT_REQUEST_CODE) {
            onSignedOut()
        }
    }
}
