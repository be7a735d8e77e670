package tv.vhx.ui.product.tv

import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.api.StandInApi
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.navigation.NavigationTarget
import tv.vhx.testing.awaitUntil
import tv.vhx.testing.withText
import tv.vhx.tv.openTvHome
import tv.vhx.ui.item.ItemContext

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class TvPurchaseProductFragmentTest {

    @get:Rule
    val api = StandInApi()

    @Test
    fun withoutTheStoresAnswerNothingIsOfferedAndTheScreenSaysSo() {
        val activity = openTvHome()
        val rental = OTTProduct().apply { id = 204 }
        activity.navigateTo(NavigationTarget.Gate.Purchase(ItemContext(Collection(106), null), listOf(rental), Screen.COLLECTION_DETAIL))

        val screen = activity.window.decorView
        awaitUntil { screen.withText(activity.getString(R.string.product_purchase_unavailable_text)) != null }
        awaitUntil { screen.withText("The Long Road (rental)") != null }
        assertFalse(screen.findViewById<View>(R.id.buy_button).isShown || screen.findViewById<View>(R.id.rent_button).isShown)
    }
}
