/*
 * Stand-in for Mux's ExoPlayer analytics SDK (MuxStatsExoPlayer), an analytics service SDK that no package registry
 * here serves. It is NOT Mux: it collects nothing and sends nothing. Only the member the app calls is here.
 */
package com.mux.stats.sdk.muxstats;

public class MuxStatsExoPlayer {

    private final AdsImaSDKListener adsImaSdkListener = new AdsImaSDKListener();

    public AdsImaSDKListener getAdsImaSdkListener() {
        return adsImaSdkListener;
    }
}
