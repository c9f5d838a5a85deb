/*
 * Bridges AppLovin click and load events for one request to the shared callback. A received ad is
 * not reported directly: it goes back to AppLovinBanner.renderAd, which reports success once the
 * ad is rendered.
 */
package com.appodeal.ads.banner2;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.Request;

class AppLovinAdListener implements AppLovinAdClickListener, AppLovinAdLoadListener {
    private final Request request;
    private final BaseAd banner;

    AppLovinAdListener(Request request, BaseAd banner) {
        this.request = request;
        this.banner = banner;
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        // Clicks arrive here because renderAd registers this object as the ad view's click
        // listener.
        AdManager.getCallback().onClicked(request, banner);
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        ((AppLovinBanner) banner).renderAd(request, appLovinAd, this);
    }

    @Override
    public void failedToReceiveAd(int i) {
        // The error code is dropped, so every failure reports onFail.
        AdManager.getCallback().onFail(request, banner);
    }
}
