/*
 * Translates InMobi interstitial listener callbacks for one request into the shared interstitial
 * callback. Load success and failure, display, display failure and dismissal map directly. Leaving
 * the application counts as a click, and received, will-display, interaction and reward events are
 * ignored.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiInterstitial;

import java.util.Map;

class InMobiAdListener implements InMobiInterstitial.InterstitialAdListener2 {
    private final AdRequest2 callback;
    private final InterstitialNetworkAd adapter;

    public InMobiAdListener(AdRequest2 adRequest,
                            InterstitialNetworkAd interstitialNetworkAd) {
        this.callback = adRequest;
        this.adapter = interstitialNetworkAd;
    }

    @Override
    public void onAdLoadSucceeded(InMobiInterstitial inMobiInterstitial) {
        // Loaded is reported here, not in onAdReceived, which does nothing.
        InterstitialController.getCallback().onAdLoaded(callback, adapter);
    }

    @Override
    public void onAdLoadFailed(InMobiInterstitial inMobiInterstitial, InMobiAdRequestStatus inMobiAdRequestStatus) {
        InterstitialController.getCallback().onAdLoadFailed(callback, adapter);
    }

    @Override
    public void onAdReceived(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void onAdDismissed(InMobiInterstitial inMobiInterstitial) {
        InterstitialController.getCallback().onAdClosed(callback, adapter);
    }

    @Override
    public void onAdDisplayed(InMobiInterstitial inMobiInterstitial) {
        InterstitialController.getCallback().onAdShown(callback, adapter);
    }

    @Override
    public void onAdDisplayFailed(InMobiInterstitial inMobiInterstitial) {
        // Display failures carry no request or adapter, matching the other adapters' show-failure
        // reports.
        InterstitialController.getCallback().onAdShowFailed(true);
    }

    @Override
    public void onAdWillDisplay(InMobiInterstitial inMobiInterstitial) {

    }

    @Override
    public void onAdInteraction(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

    }

    @Override
    public void onUserLeftApplication(InMobiInterstitial inMobiInterstitial) {
        // This is the only click signal from InMobi here, since onAdInteraction is ignored.
        InterstitialController.getCallback().onAdClicked(callback, adapter);
    }

    @Override
    public void onAdRewardActionCompleted(InMobiInterstitial inMobiInterstitial, Map<Object, Object> map) {

    }
}
