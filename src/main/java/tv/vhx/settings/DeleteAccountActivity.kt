/*
 * Guards account deletion behind typing a confirmation word, then calls the account API and
 * reports back. onCreate wires the toolbar and the subscription hint, which only subscribers see.
 * It also adds a text watcher that enables the delete button on an exact match. deleteAccount
 * disables the button, shows progress and subscribes to the delete request, keeping the
 * subscription so onDestroy can drop it. Success sets RESULT_OK and finishes; failure re-enables
 * the button and shows a toast.
 */
package tv.vhx.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.controllers.UserNotAuthenticatedException
import tv.vhx.databinding.ActivityDeleteAccountBinding
import tv.vhx.extension.onClick

/**
 * The phone's delete-account screen. The delete button works only once the confirmation word is
 * typed; the account is then deleted through the API and the activity finishes with RESULT_OK, on
 * which its caller signs the user out. A subscriber is first pointed at managing the subscription.
 */
class DeleteAccountActivity : AppCompatActivity() {

    private lateinit var binding: ActivityDeleteAccountBinding
    /**
     * Holds the single delete request in flight. onDestroy disposes it so its callbacks never
     * touch a destroyed activity.
     */
    private var deleteDisposable: Disposable? = null

    /**
     * Read from resources on each use, so the prompt text and the comparison always use the same
     * localized word.
     */
    private val confirmWord: String
        get() = getString(R.string.delete_account_confirm_word)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.manageDevicesToolbar.setNavigationOnClickListener { finish() }
        binding.subscriptionOptionContainer.visibility = if (UserController.isSubscriber) View.VISIBLE else View.GONE
        binding.manageSubscriptionButton.onClick { openStoreSubscriptions() }
        binding.text02.text = getString(R.string.delete_account_confirm_message_text, confirmWord)

        // The watcher runs only after an edit, so the button's first state is set here.
        setDeleteEnabled(false)
        // Spaces around the input are ignored, but letter case must match exactly.
        binding.confirmEditText.doAfterTextChanged { text -> setDeleteEnabled(text?.toString()?.trim() == confirmWord) }
        binding.deleteButton.onClick { deleteAccount() }
    }

    override fun onDestroy() {
        deleteDisposable?.dispose()
        super.onDestroy()
    }

    private fun setDeleteEnabled(enabled: Boolean) {
        binding.deleteButton.isEnabled = enabled
        binding.deleteButton.alpha = if (enabled) 1f else DISABLED_ALPHA
    }

    private fun deleteAccount() {
        // Checks the text again at click time. A mismatch does nothing.
        if (binding.confirmEditText.text?.toString()?.trim() != confirmWord) return
        binding.progressBar.visibility = View.VISIBLE
        // Stays disabled while the request runs, so a second tap cannot send another delete.
        setDeleteEnabled(false)
        // withUserApiClient gives null when there is no signed-in user. That becomes a
        // UserNotAuthenticatedException error and takes the onError path.
        deleteDisposable = (UserController.withUserApiClient { accountApi.delete() } ?: Completable.error(UserNotAuthenticatedException()))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {
                    setResult(RESULT_OK)
                    finish()
                },
                onError = {
                    binding.progressBar.visibility = View.GONE
                    setDeleteEnabled(true)
                    VHXApplication.showToast(R.string.delete_account_error_text)
                }
            )
    }

    private fun openStoreSubscriptions() {
        try {
            // Opens the store's subscriptions page. If no app can handle the intent, a toast
            // explains instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(STORE_SUBSCRIPTIONS_URL)))
        } catch (e: ActivityNotFoundException) {
            VHXApplication.showToast(R.string.delete_account_subscription_message_text)
        }
    }

    private companion object {
        const val STORE_SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"
        const val DISABLED_ALPHA = 0.4f
    }
}
