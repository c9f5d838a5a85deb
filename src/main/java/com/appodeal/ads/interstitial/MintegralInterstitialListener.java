/*
 * Maps each Mintegral interstitial callback one to one onto the shared interstitial event handler,
 * passing the request and adapter captured at construction. Load failure becomes no fill, and the
 * error messages of both failure callbacks are not forwarded.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.mintegral.msdk.out.InterstitialListener;

class MintegralInterstitialListener implements InterstitialListener {
    /**
     * Fixed for the listener's lifetime; the Mintegral adapter makes a new listener on each load.
     */
    private final InterstitialAdRequest ad;
    private final InterstitialNetworkAd adapter;

    MintegralInterstitialListener(InterstitialAdRequest ad, InterstitialNetworkAd adapter) {
        this.ad = ad;
        this.adapter = adapter;
    }

    public void onInterstitialAdClick() {
        InterstitialController.getEventHandler().onAdClicked(ad, adapter);
    }

    public void onInterstitialClosed() {
        InterstitialController.getEventHandler().onAdClosed(ad, adapter);
    }

    public void onInterstitialLoadFail(String errorMsg) {
        InterstitialController.getEventHandler().onAdNoFill(ad, adapter);
    }

    public void onInterstitialLoadSuccess() {
        InterstitialController.getEventHandler().onAdLoaded(ad, adapter);
    }

    public void onInterstitialShowFail(String errorMsg) {
        // Show failure carries no request or adapter, only the true flag.
        InterstitialController.getEventHandler().onAdShowFailed(true);
    }

    public void onInterstitialShowSuccess() {
        InterstitialController.getEventHandler().onAdShown(ad, adapter);
    }
}
