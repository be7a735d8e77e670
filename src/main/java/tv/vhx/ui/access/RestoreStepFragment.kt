package tv.vhx.ui.access

import androidx.fragment.app.viewModels
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import tv.vhx.R
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.billing.BillingViewModel
import tv.vhx.billing.ReceiptData
import tv.vhx.dialog.showDialogMessage
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * A step that can restore a store purchase: [verifyPurchase] asks the store for the user's
 * subscription and hands it to the service, then tells what it found.
 */
abstract class RestoreStepFragment : StepFragment() {

    /**
     * Shared with the gate's other steps.
     */
    protected val authViewModel: AuthViewModel by viewModels({ requireParentFragment() })

    /**
     * This always returns the one BillingViewModel object, shared by every step.
     */
    protected val billingViewModel: BillingViewModel
        get() = BillingViewModel

    /**
     * Restores the store's subscription in [scope]: without one (or with no answer from the store)
     * [onNoReceiptFound]; with one, [onCustomerAssociatedFound] when the service named the
     * customer it belongs to, else [onNoCustomerAssociatedFound].
     */
    fun verifyPurchase(scope: CoroutineScope) {
        // This runs on Main because loading and dialogs touch views.
        scope.launch(Dispatchers.Main) {
            showLoading()
            val receipt = restoredReceipt()
            // Loading is hidden before any outcome, including a failed restore.
            hideLoading()
            // The customer is read once, after the restore finished, not observed.
            val customer = AccessApiClient.customerLiveData.value
            when {
                // No receipt wins, even when a customer is already known.
                receipt == null -> onNoReceiptFound()
                customer != null -> onCustomerAssociatedFound(customer)
                else -> onNoCustomerAssociatedFound()
            }
        }
    }

    private suspend fun restoredReceipt(): ReceiptData? = suspendCancellableCoroutine { continuation ->
        val disposable = billingViewModel.restorePurchases()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ continuation.resume(it) }, { continuation.resume(null) })
        // Cancelling the scope also disposes the store request.
        continuation.invokeOnCancellation { disposable.dispose() }
    }

    open fun onNoReceiptFound() {
        // The dialog has no follow-up; closing it leaves the step as it was.
        showDialogMessage(getString(R.string.subscription_restore_no_purchase_title_error), getString(R.string.subscription_restore_no_purchase_message_error)) {}
    }

    abstract fun onNoCustomerAssociatedFound()

    abstract fun onCustomerAssociatedFound(customer: CustomerWithOAuth)
}
