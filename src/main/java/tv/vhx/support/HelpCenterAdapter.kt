/*
 * Turns help-center sections into one RecyclerView list of section headers, article rows and "see
 * all" rows, and caps each collapsed section at ten visible articles. The constructor flattens
 * every section into fullList once. updateDisplayedList then filters fullList into displayedList,
 * which backs the item count, the view types and binding. Tapping a "see all" row expands its
 * section and reruns the filter, while tapping an article passes its id to openArticle.
 */
package tv.vhx.support

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.extension.toHtml

class HelpCenterAdapter(
    list: List<HelpCenterViewModel.HelpCenterSection>,
    openArticle: (Long) -> Unit
) : RecyclerView.Adapter<HelpCenterAdapter.HelpCenterViewHolder>() {

    /**
     * Each row's resourceId serves both as its RecyclerView view type and as the layout inflated
     * for it.
     */
    open class HelpCenterItem(val title: String, val resourceId: Int, val onClick: () -> Unit)
    /**
     * A section header's click action is empty, and expanded changes only from its "see all" row.
     */
    class SectionItem(title: String, var expanded: Boolean) : HelpCenterItem(title, SECTION_RESOURCE_ID, {})
    class ArticleItem(title: String, onClick: () -> Unit) : HelpCenterItem(title, ARTICLE_RESOURCE_ID, onClick)
    class SeeAllItem(title: String, onClick: () -> Unit) : HelpCenterItem(title, SEE_ALL_RESOURCE_ID, onClick)

    class HelpCenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // This is resolved once per holder, and if the layout has no such view, title stays null
        // and bind skips the text.
        val title by lazy { itemView.findViewById(R.id.help_center_item_title) as TextView? }

        internal fun bind(item: HelpCenterItem) {
            title?.text = item.title.toHtml()
            itemView.onClick { item.onClick() }
        }
    }

    companion object {
        const val MAX_ARTICLES_COUNT = 10

        val SECTION_RESOURCE_ID = R.layout.row_help_center_section
        val ARTICLE_RESOURCE_ID = R.layout.row_help_center_article
        val SEE_ALL_RESOURCE_ID = R.layout.row_help_center_see_all
    }

    private val fullList : MutableList<HelpCenterItem> = mutableListOf()
    private val displayedList : MutableList<HelpCenterItem> = mutableListOf()

    init {
        list.forEach { section ->
            
            val sectionItem = SectionItem(section.name, false)
            fullList.add(sectionItem)

            val count = section.articles.size

            section.articles.forEachIndexed { index, article ->

                if (index == MAX_ARTICLES_COUNT) {
                    val seeAll = VHXApplication.context.getString(R.string.general_see_all_help_text, count)
                    val seeAllItem = SeeAllItem(seeAll) {
                        sectionItem.expanded = true
                        // The rebuild and notifyDataSetChanged run on the UI handler after this
                        // click handler has returned.
                        VHXApplication.uiHandler.post {
                            updateDisplayedList()
                        }
                    }
                    fullList.add(seeAllItem)
                }

                val articleItem = ArticleItem(article.title) {
                    openArticle(article.id)
                }
                fullList.add(articleItem)
            }
        }
        updateDisplayedList()
    }

    /**
     * The two flags are reset at each header, and after a see-all row in a collapsed section,
     * articles are dropped until the next header. In the 15-article example, collapsed shows 12
     * rows and expanded shows 16 (header plus all 15 articles, with no see-all row).
     */
    private fun updateDisplayedList() {
        displayedList.clear()

        var insideExpandedSection = false
        var isSeeAllVisible = false

        for (item in fullList) {
            when (item) {
                is SectionItem -> {
                    insideExpandedSection = item.expanded
                    isSeeAllVisible = false
                    displayedList.add(item)
                }
                is SeeAllItem -> {
                    isSeeAllVisible = !insideExpandedSection
                    if (isSeeAllVisible) {
                        displayedList.add(item)
                    }
                }
                is ArticleItem -> {
                    if (!isSeeAllVisible) {
                        displayedList.add(item)
                    }
                }
            }
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpCenterViewHolder {
        // viewType is the layout resource id from getItemViewType, so it is inflated directly.
        val view = parent.inflate(viewType)
        return HelpCenterViewHolder(view)
    }

    override fun getItemCount(): Int = displayedList.size

    override fun onBindViewHolder(holder: HelpCenterViewHolder, position: Int) {
        holder.bind(displayedList[position])
    }

    override fun getItemViewType(position: Int): Int = displayedList[position].resourceId
}
