/*
 * Drives account deletion from a TV dialog: attaching shows a confirmation, confirming starts the
 * delete request, and the result leads to either an error dialog or an account-deleted dialog
 * whose callback signs out and restarts the app. A progress dialog is shown when the request is
 * subscribed and dismissed on either outcome. The subscription is held in a CompositeDisposable
 * that cancelling the progress dialog clears and onDestroy disposes.
 */
package tv.vhx.tv.home

import android.content.Context
import androidx.lifecycle.lifecycleScope
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController
import tv.vhx.dialog.showTvAccountDeletedDialog
import tv.vhx.dialog.showTvConfirmAccountDeletionDialog
import tv.vhx.dialog.showTvSomethingWentWrongDialog

class TvDeleteAccountDialog : OttDialog() {

    private val compositeDisposable = CompositeDisposable()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The confirmation is shown on every attach; choosing no thanks only dismisses this
        // dialog.
        showTvConfirmAccountDeletionDialog(
            dialogFragment = this@TvDeleteAccountDialog,
            onDeleteAccount = { deleteAccount() },
            onNoThanks = { dismiss() }
        )
    }

    private fun deleteAccount() {
        val deleting = OttDialog.newInstance()
            .showProgress()
            .setOnCancelListener {
                // Clearing disposes the pending delete call, so neither result callback runs after
                // a cancel.
                compositeDisposable.clear()
            }

        // viewLifecycleOwner throws if this dialog has no view, and the launched coroutine is
        // cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            UserController.withAccountApiClient { accountApiClient ->
                accountApiClient.delete()
                    .doOnSubscribe { deleting.show(childFragmentManager) }
                    .subscribeBy(
                        onError = {
                            // Failure
                            deleting.dismiss()
                            showTvSomethingWentWrongDialog(this@TvDeleteAccountDialog)
                        },
                        onComplete = {
                            // Success
                            deleting.dismiss()
                            showTvAccountDeletedDialog(this@TvDeleteAccountDialog) {
                                // sign out
                                VHXApplication.signOut()
                                // restart the app
                                activity?.let { VHXApplication.restart(it) }
                            }
                        }
                    )
                    .addTo(compositeDisposable)
            }
        }
    }

    override fun onDestroy() {
        // Unlike clear, dispose also disposes anything added afterwards.
        compositeDisposable.dispose()
        super.onDestroy()
    }
}
