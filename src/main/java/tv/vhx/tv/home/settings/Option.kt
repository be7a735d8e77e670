/*
 * Defines the fixed settings entries as a sealed hierarchy of singletons. Each entry is a Settings
 * item with a display title, and toggle entries also carry a linked Preference. A title comes
 * either from a string resource looked up through the application context or from a ready string,
 * such as a brand-dependent label or a preference's name. Each title is resolved when its object
 * is first initialised, so the application context must be ready before any option is touched.
 */
package tv.vhx.tv.home.settings

import androidx.annotation.StringRes

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.getSignUpLabel
import tv.vhx.extension.getSubscribeLabel
import tv.vhx.util.Branded

sealed class Option(
    title: String,
    val preference: Preference<*>? = null
) : Settings(
    title = title,
){
    /**
     * Turns a resource id into its text through the application context and then delegates to the
     * primary constructor.
     */
    constructor(
        @StringRes
        titleRes: Int,
        preference: Preference<*>? = null
    ) : this(
        title = VHXApplication.context.getString(titleRes),
        preference,
    )

    /**
     * Looks up its string itself and passes the text, so it goes through the primary constructor
     * instead of the resource-id one.
     */
    object RenewSubscription : Option(
        VHXApplication.context.getString(R.string.subscription_plans_renew_button_amazon),
    )

    object ManageSubscription : Option(
        R.string.settings_option_manage_subscription_text,
    )

    object RestorePurchase : Option(
        R.string.subscription_restore_button,
    )

    object ManageDevices : Option(
        R.string.general_manage_devices_button,
    )

    object Login : Option(
        R.string.subscription_sign_in_button,
    )

    /**
     * The label is computed from Branded once, at first access, and stays fixed for the object's
     * lifetime.
     */
    object SignUp : Option(
        getSignUpLabel(Branded),
    )

    object Subscribe : Option(
        getSubscribeLabel(Branded),
    )

    object PendingPurchase : Option(
        R.string.subscription_tvod_purchase_pending_button,
    )

    object DeleteAccount : Option(
        R.string.settings_option_delete_account_title_text,
    )

    object CompleteRegistration : Option(
        R.string.subscription_resume_registration_button,
    )

    /**
     * Only this entry and ContinuousPlayback pass a preference, and each is titled with that
     * preference's name.
     */
    object LoopVideos : Option(
        Preference.loopVideos.name,
        Preference.loopVideos,
    )

    object ContinuousPlayback : Option(
        Preference.continuousPlayback.name,
        Preference.continuousPlayback,
    )

    object Legal : Option(
        R.string.settings_option_legal_info_tv_text,
    )

    object Logout : Option(
        R.string.settings_option_sign_out_text,
    )

    object Support : Option(
        R.string.general_contact_support_text,
    )

    object Diagnostics : Option(
        R.string.settings_option_diagnostics_title_text,
    )
}
