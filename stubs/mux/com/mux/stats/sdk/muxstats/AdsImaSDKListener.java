/*
 * Stand-in for the IMA ad listener of Mux's analytics SDK, which no package registry here serves. It is NOT Mux:
 * the ad events it is handed are dropped, nothing is sent.
 */
package com.mux.stats.sdk.muxstats;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

public class AdsImaSDKListener implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    @Override
    public void onAdEvent(AdEvent adEvent) {
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
    }
}
