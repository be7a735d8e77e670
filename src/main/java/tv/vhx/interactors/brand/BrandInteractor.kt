package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.response.ProductsPage
import tv.vhx.util.Branded

/**
 * The brand's own site and the adjustments it makes to what the API gives.
 */
object BrandInteractor {

    @get:JvmName("siteApiClient")
    val siteApiClient: VimeoOTTApiClient.SiteApiClient
        get() = VimeoOTTApiClient.site(Branded.siteId)

    fun getSiteApiClient(): VimeoOTTApiClient.SiteApiClient = siteApiClient

    /**
     * No product of this brand needs patching: the page is kept as the API gave it.
     */
    fun patchProductsPageIfNeeded(productIds: List<Long>, productsPage: ProductsPage): ProductsPage = productsPage
}
