package tv.vhx.billing

import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.RequestId

/** The store answers the app's listener that it offers [sku], a title to buy or rent, at [price]. */
fun storeOffers(sku: String, title: String, price: String) {
    // Built as a consumable with an empty description and icon; the response is marked SUCCESSFUL
    // and maps the SKU to this offer.
    val offer = ProductBuilder().setSku(sku).setProductType(ProductType.CONSUMABLE).setTitle(title)
        .setDescription("").setPrice(price).setSmallIconUrl("").build()
    (BillingViewModel.billingApi as AmazonBillingApi).onProductDataResponse(ProductDataResponseBuilder().setRequestId(RequestId())
        .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL).setProductData(mapOf(sku to offer)).build())
}
