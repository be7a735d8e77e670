/*
 * Loads the products whose ids are in the purchase screen's arguments and publishes them to the
 * screen, each paired with what the store offers for it. The site request starts as soon as the
 * view model is built and runs on the io scheduler. Its page of items goes through
 * BillingViewModel.productAccessInfos, and the result arrives on the main thread.
 */
package tv.vhx.ui.product.tv

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import tv.vhx.billing.BillingViewModel
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.access.ProductAccessInfo

/**
 * The products of the purchase screen (ids from its arguments), each with what the store offers
 * for it.
 */
class TvPurchaseProductViewModel(savedStateHandle: SavedStateHandle) : ViewModel() {

    private val _productAccessInfos = MutableLiveData<List<ProductAccessInfo>>()
    val productAccessInfos: LiveData<List<ProductAccessInfo>> get() = _productAccessInfos

    /**
     * Missing ids become an empty list. An error anywhere in the chain publishes an empty list, so
     * observers get a value either way.
     */
    private val disposable: Disposable =
        BrandInteractor.siteApiClient.products(savedStateHandle.get<LongArray>(TvPurchaseProductFragment.PRODUCT_IDS)?.toList().orEmpty())
            .subscribeOn(Schedulers.io())
            .flatMap { page -> BillingViewModel.productAccessInfos(page.items) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ _productAccessInfos.value = it }, { _productAccessInfos.value = emptyList() })

    override fun onCleared() {
        disposable.dispose()
    }
}
