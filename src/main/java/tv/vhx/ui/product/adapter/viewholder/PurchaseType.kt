/*
 * The two purchase options a product can offer: buy, rent.
 */
package tv.vhx.ui.product.adapter.viewholder

enum class PurchaseType { BUY, RENT }
