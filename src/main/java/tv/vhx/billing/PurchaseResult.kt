/*
 * The outcome of a purchase; only SUCCESS with a receipt completes it.
 */
package tv.vhx.billing

data class PurchaseResult(val type: Type, val receiptData: ReceiptData? = null) {

    enum class Type { SUCCESS, FAILED }
}
