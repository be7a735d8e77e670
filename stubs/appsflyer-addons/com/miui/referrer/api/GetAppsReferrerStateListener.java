/*
 * GetAppsReferrerStateListener: a stand-in for the listener type of Xiaomi's GetApps install-referrer library (not served
 * by any registry here), for runs and tests on the JVM. It is NOT that library. The AppsFlyer SDK looks for the library's
 * client class first and skips the referrer when it is missing, as it is here; the JVM, unlike Android, needs this one
 * type to load the SDK at all.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {

    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
