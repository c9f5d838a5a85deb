/*
 * Maps Flurry interstitial events for one request onto the shared interstitial callback. Fetched
 * becomes loaded, display becomes shown, close becomes closed and clicked becomes clicked. Render,
 * app exit and video completion are ignored.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class FlurryInterstitialListener implements FlurryAdInterstitialListener {
    private final InterstitialNetworkAd adapter;
    private AdRequest2 callback;

    public FlurryInterstitialListener(AdRequest2 adRequest2, InterstitialNetworkAd adapter) {
        this.callback = adRequest2;
        this.adapter = adapter;
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        // Loaded is reported as soon as the ad is fetched, without waiting for onRendered.
        InterstitialController.getCallback().onAdLoaded(callback, adapter);
    }

    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
        // The Flurry ad object is not inspected, and no creative id is set for this network.
        InterstitialController.getCallback().onAdShown(callback, adapter);
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        InterstitialController.getCallback().onAdClosed(callback, adapter);
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
        InterstitialController.getCallback().onAdClicked(callback, adapter);
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
        // The error type and code are discarded. Any Flurry error is reported as a load failure,
        // never as a show failure.
        InterstitialController.getCallback().onAdLoadFailed(callback, adapter);
    }
}
