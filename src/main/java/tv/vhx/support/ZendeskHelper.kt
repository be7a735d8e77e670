package tv.vhx.support

import android.content.Context
import android.content.Intent
import android.net.Uri
import tv.vhx.R
import tv.vhx.VHXApplication
import zendesk.core.Zendesk
import zendesk.support.Support

/**
 * Sets up Zendesk's help center, served under the app's base URL, and opens contact support as an
 * email to the brand's support address.
 */
object ZendeskHelper {

    /** Points Zendesk at the current base URL, which a setting may have changed since the last call. */
    fun init(context: Context) {
        Zendesk.INSTANCE.init(
            context.applicationContext,
            VHXApplication.preferences.baseUrl,
            context.getString(R.string.zendesk_app_id),
            context.getString(R.string.zendesk_client_id)
        )
        // Support is built on the Zendesk instance just set up, so it must come after that call.
        Support.INSTANCE.init(Zendesk.INSTANCE)
    }

    fun openContactSupport(context: Context) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.support_email)))
            .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.help_center_contact_support_subject))
        // Without an app that takes the mailto link, startActivity would throw, so a toast says
        // contact is unavailable instead.
        if (intent.resolveActivity(context.packageManager) != null) {
            context.startActivity(intent)
        } else {
            VHXApplication.showToast(context.getString(R.string.help_center_contact_support_unavailable_text))
        }
    }
}
