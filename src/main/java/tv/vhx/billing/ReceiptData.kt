package tv.vhx.billing

/**
 * A store's proof of a purchase, sent to the service to unlock what was bought.
 */
data class ReceiptData(
    val developerPayload: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseToken: String,
    /**
     * Set for subscriptions only: whether the subscription renews.
     */
    val autoRenewing: Boolean?,
    val accountId: String?,
    val region: String?,
    val transactionId: String,
    /**
     * The store has not charged the purchase yet.
     */
    val isPending: Boolean = false
) {
    /**
     * Only subscriptions set [autoRenewing], so null marks an in-app purchase.
     */
    val isSubscription: Boolean
        get() = autoRenewing != null
}
