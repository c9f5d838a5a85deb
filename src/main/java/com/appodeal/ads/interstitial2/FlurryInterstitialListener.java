/*
 * Forwards Flurry interstitial callbacks for one request and adapter to the shared event handler.
 * A fetch becomes loaded, display becomes shown, and close, click and video completion each become
 * their own event. Every error is reported as a load failure whatever its type or code, and the
 * render and app-exit callbacks do nothing.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;

public class FlurryInterstitialListener implements FlurryAdInterstitialListener {

    private final AdRequest3 adRequest;
    private final AdAdapter adapter;

    FlurryInterstitialListener(AdRequest3 request, AdAdapter adAdapter) {
        adRequest = request;
        adapter = adAdapter;
    }

    @Override
    public void onFetched(FlurryAdInterstitial flurryAdInterstitial) {
        // Loading is reported on fetch, not on render, so the ad counts as ready as soon as it is
        // fetched.
        AdCallbackManager.getEventHandler().onLoaded(adRequest, adapter);
    }

    /**
     * Nothing is reported here because readiness was already reported in onFetched.
     */
    @Override
    public void onRendered(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onDisplay(FlurryAdInterstitial flurryAdInterstitial) {
        AdCallbackManager.getEventHandler().onShown(adRequest, adapter);
    }

    @Override
    public void onClose(FlurryAdInterstitial flurryAdInterstitial) {
        AdCallbackManager.getEventHandler().onClosed(adRequest, adapter);
    }

    @Override
    public void onAppExit(FlurryAdInterstitial flurryAdInterstitial) {

    }

    @Override
    public void onClicked(FlurryAdInterstitial flurryAdInterstitial) {
        AdCallbackManager.getEventHandler().onClicked(adRequest, adapter);
    }

    @Override
    public void onVideoCompleted(FlurryAdInterstitial flurryAdInterstitial) {
        // Video completion maps to onFinished.
        AdCallbackManager.getEventHandler().onFinished(adRequest, adapter);
    }

    @Override
    public void onError(FlurryAdInterstitial flurryAdInterstitial, FlurryAdErrorType flurryAdErrorType, int errorCode) {
        // Neither the error type nor the code is inspected, so every error goes to onLoadFailed.
        AdCallbackManager.getEventHandler().onLoadFailed(adRequest, adapter);

    }
}
