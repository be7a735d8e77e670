/*
 * Stand-in for the Zendesk Support SDK's entry point (zendesk.support.Support); see stubs/zendesk.
 * It is NOT the real SDK: its provider reads the help center from the URL Zendesk was initialised with.
 */
package zendesk.support;

import zendesk.core.Zendesk;

public enum Support {
    INSTANCE;

    private ProviderStore providerStore;

    public void init(Zendesk zendesk) {
        providerStore = new ProviderStore(new HelpCenterProvider(zendesk.getZendeskUrl()));
    }

    /** Null until {@link #init} has run, as in the real SDK. */
    public ProviderStore provider() {
        return providerStore;
    }
}
