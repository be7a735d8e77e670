/*
 * Stand-in for ndt7's ClientResponse (see NDTTest in this directory): the measurement a finished test reports.
 */
package net.measurementlab.ndt7.android.models;

public final class ClientResponse {

    public final AppInfo appInfo;

    public ClientResponse(AppInfo appInfo) {
        this.appInfo = appInfo;
    }
}
