/*
 * Stand-in for the Zendesk Support SDK's provider store (zendesk.support.ProviderStore); see stubs/zendesk.
 */
package zendesk.support;

public final class ProviderStore {
    private final HelpCenterProvider helpCenterProvider;

    ProviderStore(HelpCenterProvider helpCenterProvider) {
        this.helpCenterProvider = helpCenterProvider;
    }

    public HelpCenterProvider helpCenterProvider() {
        return helpCenterProvider;
    }
}
