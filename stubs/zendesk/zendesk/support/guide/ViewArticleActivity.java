/*
 * Stand-in for the Zendesk Guide SDK's article screen (zendesk.support.guide.ViewArticleActivity), which no
 * package registry here serves. It is NOT the real SDK: it shows the article's title and body, read through
 * the stand-in HelpCenterProvider (the API stand-in server), in a plain scrolling text view. Only the members
 * the app calls are here.
 */
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import zendesk.support.Article;
import zendesk.support.Support;

public class ViewArticleActivity extends Activity {
    private static final String EXTRA_ARTICLE_ID = "zendesk.article_id";

    private TextView textView;

    public static Builder builder(long articleId) {
        return new Builder(articleId);
    }

    public static final class Builder {
        private final long articleId;

        private Builder(long articleId) {
            this.articleId = articleId;
        }

        /** The stand-in has no contact button; the setting is accepted and has no effect. */
        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, ViewArticleActivity.class).putExtra(EXTRA_ARTICLE_ID, articleId);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        textView = new TextView(this);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(textView);
        setContentView(scrollView);

        long articleId = getIntent().getLongExtra(EXTRA_ARTICLE_ID, -1L);
        Article cached = zendesk.support.HelpCenterProvider.cachedArticle(articleId);
        if (cached != null) {
            show(cached);
        } else if (Support.INSTANCE.provider() != null) {
            Support.INSTANCE.provider().helpCenterProvider().getArticle(articleId, new ZendeskCallback<Article>() {
                @Override
                public void onSuccess(Article article) {
                    show(article);
                }

                @Override
                public void onError(ErrorResponse error) {
                    textView.setText(error.getReason());
                }
            });
        }
    }

    private void show(Article article) {
        setTitle(article.getTitle());
        textView.setText(Html.fromHtml("<h2>" + article.getTitle() + "</h2>" + article.getBody(), Html.FROM_HTML_MODE_COMPACT));
    }
}
