/*
 * Shows the profile settings as a preference list hosted in a child fragment. The list is rebuilt
 * from scratch whenever it resumes, the tab is shown again, or a row's action changes state.
 * SettingsFragment reads sign-in and subscription state on each build, so the account rows match
 * the current user. Its rows call into the parent ProfileFragment for sign-out and account
 * deletion, and into the navigation controller for other screens. Account deletion runs as an
 * activity for result, and an OK result signs the user out.
 */
package tv.vhx.profile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.fragment.app.commit
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.browse.AutoScrollEnabledPreference
import tv.vhx.controllers.UserController
import tv.vhx.databinding.FragmentPreferencesBinding
import tv.vhx.databinding.ProfileHeaderLayoutBinding
import tv.vhx.databinding.SettingsPreferenceTitleBinding
import tv.vhx.dialog.showDialogMessage
import tv.vhx.extension.openInBrowser
import tv.vhx.navigation.NavigationTarget
import tv.vhx.navigation.navigationController
import tv.vhx.settings.DeleteAccountActivity
import tv.vhx.settings.DeleteAccountHelper
import tv.vhx.support.HelpCenterFragment
import tv.vhx.support.ZendeskHelper
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.Branded

/**
 * The Profile tab: the settings list under the brand header. The account part follows the sign-in
 * state (sign in and sign up; or the user, manage subscription, delete account when allowed, sign
 * out; restore purchase for non-subscribers), then playback switches, help center, contact
 * support, the legal links, Sentry's debug logging and the app version.
 */
class ProfileFragment : BaseFragment() {

    /**
     * Set only between onCreateView and onDestroyView, and null outside that span.
     */
    private var binding: FragmentPreferencesBinding? = null

    /**
     * Registered as a field initializer, so the launcher exists before the fragment starts, as the
     * result API requires. Any result other than OK, such as backing out, leaves the user signed
     * in.
     */
    private val deleteAccountLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) homeActivity?.signOut()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentPreferencesBinding.inflate(inflater, container, false).also { binding = it }
        // Added only on first creation. After a restore, the child manager brings back its own
        // SettingsFragment, and replacing it would swap it for a fresh one.
        if (savedInstanceState == null) {
            childFragmentManager.commit { replace(binding.listContainer.id, SettingsFragment()) }
        }
        return binding.root
    }

    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden tab does not resume, so showing it again would otherwise keep rows built for an
        // older sign-in or subscription state.
        if (!hidden) (childFragmentManager.fragments.firstOrNull() as? SettingsFragment)?.buildPreferences()
    }

    private fun openDeleteAccount() {
        // Goes through the launcher so the result reaches the sign-out callback above.
        deleteAccountLauncher.launch(Intent(requireContext(), DeleteAccountActivity::class.java))
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        /**
         * Only the latest restore is kept. A new press disposes the previous one, and onDestroy
         * disposes the last.
         */
        private var restoreDisposable: Disposable? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // An empty screen is made in code, and buildPreferences adds every row.
            preferenceScreen = preferenceManager.createPreferenceScreen(requireContext())
            buildPreferences()
        }

        override fun onResume() {
            super.onResume()
            // Rebuilt on each resume, so returning from sign-in, the subscription screen or the
            // browser shows the current state.
            buildPreferences()
        }

        override fun onDestroy() {
            restoreDisposable?.dispose()
            super.onDestroy()
        }

        fun buildPreferences() {
            // Returns quietly when detached or before onCreatePreferences has set the screen,
            // since onHiddenChanged can call it at either time.
            val context = context ?: return
            val screen = preferenceScreen ?: return
            val preferences = VHXApplication.preferences
            // Removes every row first, so repeated builds never duplicate rows.
            screen.removeAll()
            screen.addPreference(HeaderPreference(context))

            screen.addPreference(TitlePreference(context, R.string.settings_category_account_text))
            if (preferences.isLoggedIn) {
                // Shows only the stored email, which is blank when none is stored, so the row
                // takes no clicks.
                screen.addPreference(option(context, getString(R.string.settings_option_signed_in_as_text, preferences.userEmail.orEmpty())).apply { isSelectable = false })
                if (UserController.isSubscriber) {
                    screen.addPreference(option(context, getString(R.string.settings_option_manage_subscription_text)) {
                        // Only subscribers get this row. The click does nothing when the context
                        // has no navigation controller.
                        context.navigationController?.navigateToFragment(ManageSubscriptionFragment(), ManageSubscriptionFragment::class.java.name)
                    })
                }
                // The click reaches openDeleteAccount through the parent fragment and does nothing
                // when this fragment is hosted by anything other than a ProfileFragment.
                if (DeleteAccountHelper.canDeleteAccount()) {
                    screen.addPreference(option(context, getString(R.string.settings_option_delete_account_title_text)) {
                        (parentFragment as? ProfileFragment)?.openDeleteAccount()
                    })
                }
                // Sign-out also goes through the parent's activity, so it needs both the parent
                // and its homeActivity.
                screen.addPreference(option(context, getString(R.string.settings_option_sign_out_text)) {
                    (parentFragment as? ProfileFragment)?.homeActivity?.signOut()
                })
            } else {
                screen.addPreference(option(context, getString(R.string.settings_option_sign_in_text)) {
                    // Gates opened from the profile list pass Screen.NONE as where the user came
                    // from.
                    context.navigationController?.navigateTo(NavigationTarget.Gate.SignIn(Screen.NONE))
                })
                if (!Branded.disableSignUp) {
                    screen.addPreference(option(context, getString(R.string.subscription_create_account_button)) {
                        context.navigationController?.navigateTo(NavigationTarget.Gate.SignUp(Screen.NONE))
                    })
                }
            }
            // Placed outside the sign-in branch, so non-subscribers see restore purchase whether
            // they are signed in or not.
            if (!UserController.isSubscriber) {
                screen.addPreference(option(context, getString(R.string.subscription_restore_button)) { restorePurchase() })
            }

            screen.addPreference(TitlePreference(context, R.string.settings_category_playback_text))
            screen.addPreference(SwitchPreferenceCompat(context).apply {
                title = getString(R.string.settings_option_autoplay_text)
                // Not persisted by the preference framework; the listener writes the value to
                // VHXApplication.preferences. Returning true lets the switch show the new state.
                isPersistent = false
                isChecked = preferences.autoplay
                setOnPreferenceChangeListener { _, value ->
                    preferences.autoplay = value as Boolean
                    true
                }
            })
            screen.addPreference(SwitchPreferenceCompat(context).apply {
                // Unlike autoplay, this switch is stored by the preference framework under
                // AutoScrollEnabledPreference.KEY, defaulting to true when nothing is stored.
                key = AutoScrollEnabledPreference.KEY
                title = getString(R.string.settings_option_auto_scroll_text)
                setDefaultValue(true)
            })

            screen.addPreference(TitlePreference(context, R.string.settings_category_support_text))
            screen.addPreference(option(context, getString(R.string.settings_option_help_center_text)) {
                context.navigationController?.navigateToFragment(HelpCenterFragment.newInstance(), HelpCenterFragment::class.java.name)
            })
            screen.addPreference(option(context, getString(R.string.general_contact_support_text)) {
                ZendeskHelper.openContactSupport(context)
            })
            screen.addPreference(option(context, getString(R.string.general_terms_of_service_text)) { openInBrowser(Branded.getTermsOfServiceUrl()) })
            screen.addPreference(option(context, getString(R.string.general_privacy_policy_text)) { openInBrowser(Branded.getPrivacyPolicyUrl()) })
            // Added only when a Sentry client exists. The list is rebuilt after each click so the
            // row shows the label sentry reports after the click.
            AnalyticsClient.sentry?.let { sentry ->
                screen.addPreference(option(context, sentry.loggingButtonLabel) {
                    sentry.onLoggingButtonClicked()
                    buildPreferences()
                })
            }
            // Not selectable; the version appears as the row's summary.
            screen.addPreference(option(context, getString(R.string.settings_option_version_text)).apply {
                summary = VHXApplication.displayVersion
                isSelectable = false
            })
        }

        /** Sends the store's subscription to the service again; tells when the store holds none. */
        private fun restorePurchase() {
            // Disposes a restore still running so that only the latest press reports back.
            restoreDisposable?.dispose()
            // On success the list is rebuilt, which drops the restore row once UserController
            // reports a subscriber. Any error, of whatever kind, shows the same no-purchase
            // dialog.
            restoreDisposable = BillingViewModel.restorePurchases()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ buildPreferences() }, {
                    showDialogMessage(getString(R.string.subscription_restore_no_purchase_title_error), getString(R.string.subscription_restore_no_purchase_message_error)) {}
                })
        }

        /**
         * Makes a plain row with no icon gap. Without onClick the row gets no click listener; with
         * one, each click runs the action and is reported as handled.
         */
        private fun option(context: Context, title: String, onClick: (() -> Unit)? = null) = Preference(context).apply {
            this.title = title
            isIconSpaceReserved = false
            onClick?.let { action ->
                setOnPreferenceClickListener {
                    action()
                    true
                }
            }
        }
    }

    /** The brand header on top of the list. */
    private class HeaderPreference(context: Context) : Preference(context) {
        init {
            // Uses the brand header layout and takes no clicks.
            layoutResource = R.layout.profile_header_layout
            isSelectable = false
        }

        override fun onBindViewHolder(holder: PreferenceViewHolder) {
            super.onBindViewHolder(holder)
            // Gives the header the app name as its content description on every bind.
            ProfileHeaderLayoutBinding.bind(holder.itemView).root.contentDescription = context.getString(R.string.app_name)
        }
    }

    /** A section title of the list. */
    private class TitlePreference(context: Context, @StringRes private val titleRes: Int) : Preference(context) {
        init {
            // Uses the custom section-title layout and takes no clicks.
            layoutResource = R.layout.settings_preference_title
            isSelectable = false
        }

        override fun onBindViewHolder(holder: PreferenceViewHolder) {
            super.onBindViewHolder(holder)
            // Writes titleRes into the custom layout's title view on each bind.
            SettingsPreferenceTitleBinding.bind(holder.itemView).title.setText(titleRes)
        }
    }
}
