/*
 * Loads the help center's sections, then each section's articles, and exposes them as LiveData.
 * loadArticles asks the provider for the sections. loadSectionArticles requests every section's
 * articles at once and publishes when all have answered. cacheArticle fetches a single article.
 * Each request goes through callback, which sends Zendesk errors to the shared error LiveData.
 * Zendesk is set up in init, before any provider lookup.
 */
package tv.vhx.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import tv.vhx.VHXApplication
import zendesk.support.Article
import zendesk.support.HelpCenterProvider
import zendesk.support.Section
import zendesk.support.Support

/**
 * The help center's sections with their articles, read through Zendesk's help-center provider.
 * A failed load posts to [loadErrorLiveData]; the sections keep the order the help center gives.
 */
class HelpCenterViewModel : ViewModel() {

    data class HelpCenterSection(val name: String, val articles: List<Article>)

    private val _helpCenterSectionsLiveData = MutableLiveData<List<HelpCenterSection>?>()
    val helpCenterSectionsLiveData: LiveData<List<HelpCenterSection>?> = _helpCenterSectionsLiveData

    private val _loadErrorLiveData = MutableLiveData<String>()
    val loadErrorLiveData: LiveData<String> = _loadErrorLiveData

    /**
     * Looked up on each use. When Support has no provider this is null, and both callers then post
     * an error instead of loading.
     */
    private val provider: HelpCenterProvider?
        get() = Support.INSTANCE.provider()?.helpCenterProvider()

    /**
     * Runs before any provider lookup. ZendeskHelper.init also takes up the current base URL.
     */
    init {
        ZendeskHelper.init(VHXApplication.context)
    }

    fun loadArticles() {
        val provider = provider ?: return onError("Help center is not available")
        provider.getSections(callback { sections -> loadSectionArticles(provider, sections) })
    }

    /**
     * Fetches the article so it opens at once; the returned LiveData gets it when it has arrived.
     */
    fun cacheArticle(articleId: Long): LiveData<Article> {
        val article = MutableLiveData<Article>()
        val provider = provider ?: return article.also { onError("Help center is not available") }
        provider.getArticle(articleId, callback { article.value = it })
        return article
    }

    private fun loadSectionArticles(provider: HelpCenterProvider, sections: List<Section>) {
        // One slot per section, by index, so answers arriving out of order still keep the help
        // center's order.
        val articles = arrayOfNulls<List<Article>>(sections.size)
        // Counts the section requests still waiting for an answer.
        var remaining = sections.size
        // With no sections no callback ever fires, so the empty list is posted here.
        if (remaining == 0) _helpCenterSectionsLiveData.value = emptyList()
        sections.forEachIndexed { index, section ->
            provider.getArticles(section.id, callback { sectionArticles ->
                articles[index] = sectionArticles
                // Publishes once, on the last answer, and drops sections with no articles. For
                // example, three sections with 0, 2 and 5 articles give two entries.
                if (--remaining == 0) {
                    _helpCenterSectionsLiveData.value = sections.mapIndexed { i, s -> HelpCenterSection(s.name, articles[i].orEmpty()) }
                        .filter { it.articles.isNotEmpty() }
                }
            })
        }
    }

    private fun onError(reason: String) {
        _loadErrorLiveData.value = reason
    }

    private fun <T> callback(onSuccess: (T) -> Unit) = object : ZendeskCallback<T>() {
        override fun onSuccess(result: T) = onSuccess(result)
        // The error's reason string is posted unchanged as the message.
        override fun onError(error: ErrorResponse) = this@HelpCenterViewModel.onError(error.reason)
    }
}
