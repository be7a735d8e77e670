/*
 * The TV settings screen, a RowsSupportFragment with a single header row whose cards come from the
 * options() list. That list is rebuilt on every resume and after a purchase is restored, so it
 * follows the signed-in and subscription state. Selecting a card either navigates through the
 * activity's NavigationController, opens a dialog, starts an activity, signs out and restarts the
 * app, or, for the two stored settings, flips the stored boolean and rebinds that single card so
 * its On or Off text updates. Restore subscriptions are kept in disposables until onDestroy.
 */
package tv.vhx.tv.home.settings

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.billing.BillingViewModel
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showManageDevicesDialog
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.settings.DeleteAccountHelper
import tv.vhx.support.ZendeskActivity
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvDeleteAccountDialog
import tv.vhx.ui.subscription.ManageSubscriptionFragment
import tv.vhx.util.Branded

/**
 * The TV settings: one row of [Option] cards, those that apply to the user's state, each doing its
 * work when selected. A stored setting's card shows its value and toggles it.
 */
class TvSettingsFragment : RowsSupportFragment() {

    /**
     * Holds the option cards inside the single row that onCreate builds.
     */
    private val optionsAdapter = ArrayObjectAdapter(OptionPresenter())
    private val disposables = CompositeDisposable()

    private val navigationController: NavigationController?
        get() = activity as? NavigationController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = ArrayObjectAdapter(ListRowPresenter()).apply {
            add(ListRow(HeaderItem(getString(R.string.settings_title_text)), optionsAdapter))
        }
        // Clicks on anything other than an Option are ignored.
        setOnItemViewClickedListener { _, item, _, _ -> (item as? Option)?.let(::onOptionSelected) }
    }

    override fun onResume() {
        super.onResume()
        // The list is rebuilt on every resume so that returning from sign in, sign up or a
        // subscription screen shows the options for the new state.
        showOptions()
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /**
     * Lists the options for the user's current state again.
     */
    fun showOptions() {
        // A null diff callback replaces the whole list, so every card is bound again.
        optionsAdapter.setItems(options(), null)
    }

    private fun onOptionSelected(option: Option) {
        // With no activity attached, the click does nothing.
        val activity = activity ?: return
        when (option) {
            Option.Login -> navigateTo(NavigationTarget.Gate.SignIn(Screen.NONE))
            Option.SignUp -> navigateTo(NavigationTarget.Gate.SignUp(Screen.NONE))
            // Both subscription entries lead to the same gate, and the same is true of the two
            // receipt entries on the next line.
            Option.Subscribe, Option.RenewSubscription -> navigateTo(NavigationTarget.Gate.Subscription(Screen.NONE))
            Option.PendingPurchase, Option.CompleteRegistration -> navigateTo(NavigationTarget.Gate.CompleteRegistration(Screen.NONE))
            Option.RestorePurchase -> restorePurchase()
            Option.ManageSubscription -> navigationController?.navigateToFragment(ManageSubscriptionFragment())
            Option.ManageDevices -> showManageDevicesDialog(activity)
            Option.DeleteAccount -> navigationController?.showDialog(TvDeleteAccountDialog())
            Option.Legal -> OttDialog.newInstance(
                getString(R.string.settings_option_legal_info_tv_text),
                getString(R.string.subscription_terms_and_privacy_notice_text, Branded.siteDomain)
            ).setPrimaryButton(R.string.general_ok_button).show(childFragmentManager, showAppVersion = true)
            Option.Support -> startActivity(Intent(activity, ZendeskActivity::class.java))
            Option.Diagnostics -> navigationController?.navigateToFragment(TVDiagnosticsFragment())
            Option.Logout -> {
                // Signing out comes before the restart, so the restarted app comes up signed out.
                VHXApplication.signOut()
                VHXApplication.restart(activity)
            }
            else -> toggle(option)
        }
    }

    private fun navigateTo(target: NavigationTarget) {
        navigationController?.navigateTo(target)
    }

    @Suppress("UNCHECKED_CAST")
    private fun toggle(option: Option) {
        // Because of type erasure the cast checks only that the value is a Preference, not that it
        // holds a Boolean. Options with no preference return here without doing anything.
        val preference = option.preference as? Preference<Boolean> ?: return
        preference.value = !preference.value
        // Only the toggled card is rebound. An option that is no longer in the adapter gives an
        // index of -1 and is skipped.
        val index = optionsAdapter.indexOf(option)
        if (index >= 0) optionsAdapter.notifyArrayItemRangeChanged(index, 1)
    }

    private fun restorePurchase() {
        // When the restore succeeds, the options are listed again, since a restored purchase can
        // change them. When it fails, a dialog appears, but only while the fragment is still
        // added.
        BillingViewModel.restorePurchases()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ showOptions() }, {
                if (isAdded) {
                    OttDialog.newInstance(R.string.subscription_restore_no_purchase_title_error, R.string.subscription_restore_no_purchase_message_error)
                        .setPrimaryButton(R.string.general_ok_button)
                        .show(childFragmentManager)
                }
            })
            .addTo(disposables)
    }

    /**
     * A card per option: its title and, for a stored setting, whether it is on.
     */
    private class OptionPresenter : Presenter() {

        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            // The card's image is a plain colour of a fixed CARD_WIDTH by CARD_HEIGHT size. Only
            // the title and content text differ from card to card.
            val card = ImageCardView(parent.context).apply {
                isFocusable = true
                isFocusableInTouchMode = true
                setMainImageDimensions(CARD_WIDTH, CARD_HEIGHT)
                mainImage = ColorDrawable(ContextCompat.getColor(parent.context, R.color.tv_settings_card_color))
            }
            return ViewHolder(card)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
            val option = item as? Option ?: return
            val card = viewHolder.view as ImageCardView
            card.titleText = option.title
            // The content text is On or Off for an option with a Boolean preference and null for
            // every other option, which leaves the second line empty.
            card.contentText = (option.preference?.value as? Boolean)?.let { on ->
                card.context.getString(if (on) R.string.general_on_text else R.string.general_off_text)
            }
        }

        /**
         * Binding allocates nothing, so unbinding has nothing to release.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder) = Unit
    }

    companion object {
        private const val CARD_WIDTH = 313
        private const val CARD_HEIGHT = 176

        /**
         * The options for the user's state: signed out, sign in and sign up; signed in, the account's
         * own entries and sign out; a store purchase not yet tied to an account, its entry.
         */
        fun options(): List<Option> {
            val preferences = VHXApplication.preferences
            val loggedIn = preferences.isLoggedIn
            val receipt = preferences.unsentReceiptData
            return buildList {
                // Only the first matching branch applies. A pending receipt beats a completed one,
                // and the sign-up entry appears only when there is no receipt, nobody is signed in
                // and sign-up is not disabled.
                when {
                    receipt?.isPending == true -> add(Option.PendingPurchase)
                    receipt != null -> add(Option.CompleteRegistration)
                    !loggedIn && !Branded.disableSignUp -> add(Option.SignUp)
                }
                // Signed out, with no receipt and sign-up allowed, the list is SignUp, Login,
                // RestorePurchase if the brand has that button, LoopVideos, ContinuousPlayback,
                // Legal, Support and Diagnostics.
                if (!loggedIn) {
                    add(Option.Login)
                    if (Branded.hasRestoreButton) add(Option.RestorePurchase)
                } else {
                    // For a paid brand and a non-subscriber, Subscribe is offered when the user
                    // has never subscribed and RenewSubscription otherwise.
                    if (Branded.isPaid() && !UserController.isSubscriber) {
                        add(if (UserController.getNeverSubscribed()) Option.Subscribe else Option.RenewSubscription)
                        if (Branded.hasRestoreButton) add(Option.RestorePurchase)
                    }
                    if (UserController.isSubscriber) add(Option.ManageSubscription)
                    add(Option.ManageDevices)
                }
                add(Option.LoopVideos)
                add(Option.ContinuousPlayback)
                // A signed-in subscriber gets ManageSubscription, ManageDevices, the two settings,
                // DeleteAccount when it is allowed, Legal, Support, Diagnostics and finally
                // Logout.
                if (loggedIn && DeleteAccountHelper.canDeleteAccount()) add(Option.DeleteAccount)
                add(Option.Legal)
                add(Option.Support)
                add(Option.Diagnostics)
                if (loggedIn) add(Option.Logout)
            }
        }
    }
}
