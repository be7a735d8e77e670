/*
 * Stand-in for the Zendesk Support SDK's help-center article (zendesk.support.Article); see stubs/zendesk.
 */
package zendesk.support;

public final class Article {
    private final Long id;
    private final String title;
    private final String body;

    Article(Long id, String title, String body) {
        this.id = id;
        this.title = title;
        this.body = body;
    }

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
