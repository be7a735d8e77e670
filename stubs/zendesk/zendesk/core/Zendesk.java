/*
 * Stand-in for the Zendesk SDK's core (zendesk.core.Zendesk), which no package registry here serves.
 * It is NOT the real SDK: it only remembers the help-center URL it is initialised with, which the
 * other stand-ins in stubs/zendesk read sections and articles from (the API stand-in server).
 */
package zendesk.core;

import android.content.Context;

public enum Zendesk {
    INSTANCE;

    private String zendeskUrl;

    public void init(Context context, String zendeskUrl, String applicationId, String oauthClientId) {
        this.zendeskUrl = zendeskUrl.endsWith("/") ? zendeskUrl : zendeskUrl + "/";
    }

    /** Stand-in only: where the help center is read from. */
    public String getZendeskUrl() {
        return zendeskUrl;
    }
}
