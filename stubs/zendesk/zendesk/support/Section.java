/*
 * Stand-in for the Zendesk Support SDK's help-center section (zendesk.support.Section); see stubs/zendesk.
 */
package zendesk.support;

public final class Section {
    private final Long id;
    private final String name;

    Section(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
