/*
 * Receives AppLovin load, display and click events for one interstitial request and forwards them
 * to the shared interstitial callback. An accepted received ad is stored on the
 * AppLovinInterstitial adapter, whose show method later renders it. Display records the creative
 * id before reporting shown.
 */
package com.appodeal.ads.interstitial;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.AppLovinNetwork;

class AppLovinAdListener implements AppLovinAdClickListener,
        AppLovinAdDisplayListener, AppLovinAdLoadListener {
    private final AdRequest2 callback;
    private final InterstitialNetworkAd adapter;
    /**
     * Passed in by AppLovinInterstitial.load and read only in adReceived.
     */
    private final boolean checkVideo;

    public AppLovinAdListener(AdRequest2 adRequest,
                              InterstitialNetworkAd interstitialNetworkAd,
                              boolean checkVideo) {
        this.callback = adRequest;
        this.adapter = interstitialNetworkAd;
        this.checkVideo = checkVideo;
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        InterstitialController.getCallback().onAdClicked(callback, adapter);
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        // The cast requires the adapter's network to be an AppLovinNetwork. The creative id is set
        // before the shown report.
        adapter.setCreativeId(((AppLovinNetwork) adapter.getAdNetwork()).getCreativeId(ad));
        InterstitialController.getCallback().onAdShown(callback, adapter);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
        InterstitialController.getCallback().onAdClosed(callback, adapter);
    }

    /**
     * Sizes are compared by their string forms. For example, an interstitial-size video ad is
     * stored and reported loaded when checkVideo is false, but is reported as a load failure when
     * it is true. The cast requires the adapter to be an AppLovinInterstitial.
     */
    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        // Only interstitial-sized ads are accepted; video ads are rejected when check_video is set
        if ((!checkVideo || !appLovinAd.isVideoAd()) && appLovinAd.getSize().toString().equals(AppLovinAdSize.INTERSTITIAL.toString())) {
            ((AppLovinInterstitial) adapter).loadedAd = appLovinAd;
            InterstitialController.getCallback().onAdLoaded(callback, adapter);
        } else {
            InterstitialController.getCallback().onAdLoadFailed(callback, adapter);
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        InterstitialController.getCallback().onAdLoadFailed(callback, adapter);
    }
}
