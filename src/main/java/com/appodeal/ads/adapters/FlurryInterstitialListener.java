/*
 * Forwards Flurry interstitial callbacks for one request to the video controller, passing the
 * request and adapter captured at construction so each event is tied to them. Fetch maps to
 * loaded, display to shown, close to closed, click to clicked, video completion to finished and
 * error to onError. App-exit and render events are ignored.
 */
package com.appodeal.ads.adapters;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdRequest3;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class FlurryInterstitialListener implements FlurryAdInterstitialListener {

    private final AdRequest3 adRequest;
    private final AdAdapter adAdapter;

    /**
     * The constructor is package-private, so only code in this package creates the listener.
     */
    FlurryInterstitialListener(AdRequest3 adRequest, AdAdapter adAdapter) {
        this.adRequest = adRequest;
        this.adAdapter = adAdapter;
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
        AdController.getVideoController().onClicked(adRequest, adAdapter);
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        AdController.getVideoController().onClosed(adRequest, adAdapter);
    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
        AdController.getVideoController().onShown(adRequest, adAdapter);
    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int i) {
        // The error type and code are not passed on; every error becomes the same onError call.
        AdController.getVideoController().onError(adRequest, adAdapter);
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        AdController.getVideoController().onLoaded(adRequest, adAdapter);
    }

    /**
     * Rendering is not reported; the shown event comes from onDisplay instead.
     */
    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
        AdController.getVideoController().onFinished(adRequest, adAdapter);
    }
}
