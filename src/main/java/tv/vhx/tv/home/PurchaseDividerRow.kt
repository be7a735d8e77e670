/*
 * A DividerRow subtype that adds no members of its own.
 */
package tv.vhx.tv.home

import androidx.leanback.widget.DividerRow

class PurchaseDividerRow : DividerRow()
