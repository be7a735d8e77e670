/*
 * Forwards each incoming page of paging data to the downstream collector after mapping every
 * element through an ItemsListPagerTransform built from the view model.
 */
package tv.vhx.collection

import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector

class ItemDetailsViewModelMapCollector<T: Any>(private val downstream: FlowCollector<PagingData<ItemsCollectionViewModel.Item>>, private val viewModel: ItemDetailsViewModel) : FlowCollector<PagingData<T>> {
    override suspend fun emit(value: PagingData<T>) {
        downstream.emit(value.map(ItemsListPagerTransform(viewModel)))
    }
}
