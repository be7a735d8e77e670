/*
 * AppsFlyerLVL: a stand-in for AppsFlyer's optional licence-verification add-on (not served by any registry here),
 * for runs and tests on the JVM. It is NOT the add-on. The AppsFlyer SDK calls it inside a catch-all, so on Android an
 * app without the add-on just skips the check; the JVM, unlike Android, needs the listener type to load the SDK at all.
 * Like a device with no licensing service, it answers every check with a failure.
 */
package com.appsflyer.lvl;

import android.content.Context;

public final class AppsFlyerLVL {

    public interface resultListener {
        void onLvlResult(String result, String signature);

        void onLvlFailure(Exception exception);
    }

    public static void checkLicense(long nonce, Context context, resultListener listener) {
        listener.onLvlFailure(new Exception("No licensing service"));
    }
}
