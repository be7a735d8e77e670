/*
 * A pass-through screen: it sets up Zendesk, opens the article viewer or the support email, then
 * finishes at once.
 */
package tv.vhx.support

import android.app.Activity
import android.os.Bundle
import zendesk.support.guide.ViewArticleActivity

/**
 * Opens the help-center article whose id comes in [ARTICLE_ID]; without one, contact support.
 */
class ZendeskActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZendeskHelper.init(this)

        // The extra must be a Long. Anything else, such as an Int extra, leads to contact support.
        val articleId = intent.getSerializableExtra(ARTICLE_ID) as? Long
        if (articleId != null) {
            ViewArticleActivity.builder(articleId)
                .withContactUsButtonVisible(false)
                .show(this)
        } else {
            ZendeskHelper.openContactSupport(this)
        }
        finish()
    }

    companion object {
        const val ARTICLE_ID = "ZendeskActivity.ARTICLE_ID"
    }
}
