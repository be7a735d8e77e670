/*
 * Pages search results into a LiveData of paged lists and reports each page request's state
 * through networkState. The LivePagedListBuilder asks the factory for a new ResultsDataSource
 * whenever the current one is invalidated, and the factory keeps the latest one so refresh can
 * invalidate it and start again from page 1. Each load posts RUNNING, runs the request on the IO
 * scheduler, hands the mapped items and neighbouring page keys to the paging callback, then posts
 * SUCCESS or FAILED. All requests share one CompositeDisposable, which is cleared by dispose and
 * onCleared.
 */
package tv.vhx.video.metadata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.DataSource
import androidx.paging.LivePagedListBuilder
import androidx.paging.PageKeyedDataSource
import androidx.paging.PagedList
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import tv.vhx.api.response.ResultsPage
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.NetworkState

/**
 * The videos a metadata search finds, page by page as the list scrolls, with the state of the
 * load under way. [pageLoader] gives the results page of a number; [previousPageLoader] a page
 * before the first one loaded.
 */
@Suppress("DEPRECATION")
class MetadataSearchViewModel(
    private val pageLoader: (page: Int) -> Single<ResultsPage>,
    private val previousPageLoader: (page: Int) -> Single<ResultsPage>,
) : ViewModel() {

    companion object {
        /**
         * Only the size given to the paged list config; the page numbers sent to the loaders come
         * from each response's pagination.
         */
        private const val PAGE_SIZE = 20
    }

    /**
     * Builds the ViewModel from the two loaders; whatever class is requested, it returns a
     * MetadataSearchViewModel cast to it.
     */
    class Factory(
        private val pageLoader: (page: Int) -> Single<ResultsPage>,
        private val previousPageLoader: (page: Int) -> Single<ResultsPage>,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return MetadataSearchViewModel(pageLoader, previousPageLoader) as T
        }
    }

    private val disposables = CompositeDisposable()
    /**
     * The data source the factory made most recently, which is the one refresh invalidates.
     */
    private var dataSource: ResultsDataSource? = null

    private val _networkState = MutableLiveData<NetworkState>()
    val networkState: LiveData<NetworkState> = _networkState

    /**
     * Placeholders are off, so the list holds only loaded items and grows as each page arrives.
     */
    val videos: LiveData<PagedList<ItemContext<Item>>> = LivePagedListBuilder(
        object : DataSource.Factory<Int, ItemContext<Item>>() {
            override fun create(): DataSource<Int, ItemContext<Item>> = ResultsDataSource().also { dataSource = it }
        },
        PagedList.Config.Builder().setPageSize(PAGE_SIZE).setEnablePlaceholders(false).build()
    ).build()

    /**
     * Searches again from the first page, as after a new query or a failed load.
     */
    fun refresh() {
        // Does nothing before the first data source exists; invalidating makes the builder create
        // a new source, which loads from page 1 again.
        dataSource?.invalidate()
    }

    /**
     * clear cancels running requests but leaves the container usable, so later loads can still be
     * added to it.
     */
    fun dispose() = disposables.clear()

    override fun onCleared() {
        dispose()
    }

    private inner class ResultsDataSource : PageKeyedDataSource<Int, ItemContext<Item>>() {

        override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, ItemContext<Item>>) {
            // Always starts at page 1; the response's previous and next pages become the keys for
            // loadBefore and loadAfter, and a null key ends paging in that direction.
            load(pageLoader(1)) { items, pagination -> callback.onResult(items, pagination.previous, pagination.next) }
        }

        override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, ItemContext<Item>>) {
            load(pageLoader(params.key)) { items, pagination -> callback.onResult(items, pagination.next) }
        }

        override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, ItemContext<Item>>) {
            // Earlier pages come from previousPageLoader instead of pageLoader, and only the
            // previous key is passed on, so paging back continues until that key is null.
            load(previousPageLoader(params.key)) { items, pagination -> callback.onResult(items, pagination.previous) }
        }

        private fun load(request: Single<ResultsPage>, onResult: (List<ItemContext<Item>>, tv.vhx.api.models.Pagination) -> Unit) {
            // postValue is used because loads and their results may run off the main thread.
            _networkState.postValue(NetworkState(NetworkState.Status.RUNNING))
            // On failure only FAILED is posted and the paging callback is never called; refresh
            // then starts a new source from page 1.
            request.subscribeOn(Schedulers.io())
                .subscribeBy(onSuccess = { page ->
                    onResult(page.items.map { ItemContext(it) }, page.pagination)
                    _networkState.postValue(NetworkState(NetworkState.Status.SUCCESS))
                }, onError = {
                    _networkState.postValue(NetworkState(NetworkState.Status.FAILED))
                })
                .addTo(disposables)
        }
    }
}
