/*
 * Stand-in for the Zendesk Support SDK's help-center provider (zendesk.support.HelpCenterProvider), which no
 * package registry here serves. It is NOT the real SDK: it reads sections and articles as JSON from the
 * help_center/ paths of the URL Zendesk was initialised with (the API stand-in server, stubs/api-server) on a
 * background thread and answers on the main thread. Fetched articles are kept for ViewArticleActivity.
 */
package zendesk.support;

import android.os.Handler;
import android.os.Looper;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

public final class HelpCenterProvider {
    private static final Map<Long, Article> ARTICLES = new ConcurrentHashMap<>();
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    private final String baseUrl;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    HelpCenterProvider(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /** Stand-in only: every section of the help center, in order. */
    public void getSections(ZendeskCallback<List<Section>> callback) {
        fetch("help_center/sections", json -> {
            JSONArray array = new JSONObject(json).getJSONArray("sections");
            List<Section> sections = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject section = array.getJSONObject(i);
                sections.add(new Section(section.getLong("id"), section.getString("name")));
            }
            return sections;
        }, callback);
    }

    public void getArticles(Long sectionId, ZendeskCallback<List<Article>> callback) {
        fetch("help_center/sections/" + sectionId + "/articles", json -> {
            JSONArray array = new JSONObject(json).getJSONArray("articles");
            List<Article> articles = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) articles.add(article(array.getJSONObject(i)));
            return articles;
        }, callback);
    }

    public void getArticle(Long articleId, ZendeskCallback<Article> callback) {
        fetch("help_center/articles/" + articleId, json -> article(new JSONObject(json).getJSONObject("article")), callback);
    }

    /** Stand-in only: an article fetched before, or null. */
    public static Article cachedArticle(long articleId) {
        return ARTICLES.get(articleId);
    }

    private static Article article(JSONObject json) throws Exception {
        Article article = new Article(json.getLong("id"), json.getString("title"), json.optString("body", ""));
        ARTICLES.put(article.getId(), article);
        return article;
    }

    private interface Parser<T> {
        T parse(String json) throws Exception;
    }

    private <T> void fetch(String path, Parser<T> parser, ZendeskCallback<T> callback) {
        EXECUTOR.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
                int status = connection.getResponseCode();
                if (status != 200) throw new IllegalStateException("HTTP " + status + " for " + path);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                T result = parser.parse(out.toString(StandardCharsets.UTF_8.name()));
                mainHandler.post(() -> callback.onSuccess(result));
            } catch (Exception e) {
                ErrorResponse error = () -> String.valueOf(e.getMessage());
                mainHandler.post(() -> callback.onError(error));
            }
        });
    }
}
