/*
 * Relays interstitial callbacks from the IronSource SDK to the shared interstitial event handler,
 * tagging each with the request and adapter given at construction. Close, load failure and show
 * failure first tell the IronSourceNetwork that the placement's instance is finished. Close and
 * show failure also clear its showing flag before the event is forwarded.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.IronSourceNetwork;

class IronSourceInterstitialListener implements com.ironsource.mediationsdk.f.e {
    private final InterstitialAdRequest ad;
    private final InterstitialNetworkAd adapter;

    IronSourceInterstitialListener(InterstitialAdRequest ad, InterstitialNetworkAd adapter) {
        this.ad = ad;
        this.adapter = adapter;
    }

    @Override
    public void onInterstitialAdClicked(String placementName) {
        InterstitialController.getEventHandler().onAdClicked(ad, adapter);
    }

    @Override
    public void onInterstitialAdClosed(String placementName) {
        ((IronSourceNetwork) adapter.getNetwork()).onInstanceFinished(placementName);
        ((IronSourceNetwork) adapter.getNetwork()).setShowing(false);
        // Network state is updated before the handler runs, so the handler already sees the
        // instance finished and showing cleared.
        InterstitialController.getEventHandler().onAdClosed(ad, adapter);
    }

    @Override
    public void onInterstitialAdLoadFailed(String placementName, com.ironsource.mediationsdk.d.b_2 error) {
        ((IronSourceNetwork) adapter.getNetwork()).onInstanceFinished(placementName);
        ((IronSourceNetwork) adapter.getNetwork()).onInterstitialLoadFailed();
        InterstitialController.getEventHandler().onAdNoFill(ad, adapter);
    }

    /**
     * Opening is not forwarded; the shown event comes from onInterstitialAdShowSucceeded instead.
     */
    @Override
    public void onInterstitialAdOpened(String placementName) {
    }

    @Override
    public void onInterstitialAdReady(String placementName) {
        // Any exception from the network's ready hook is swallowed, so onAdLoaded below is still
        // reported for this request.
        try {
            ((IronSourceNetwork) adapter.getNetwork()).onInterstitialReady(adapter);
        } catch (Exception ignore) {
        }
        InterstitialController.getEventHandler().onAdLoaded(ad, adapter);
    }

    @Override
    public void onInterstitialAdShowFailed(String placementName, com.ironsource.mediationsdk.d.b_2 error) {
        ((IronSourceNetwork) adapter.getNetwork()).onInstanceFinished(placementName);
        ((IronSourceNetwork) adapter.getNetwork()).setShowing(false);
        // Show failure passes only the true flag, not the request or adapter that the other
        // callbacks carry.
        InterstitialController.getEventHandler().onAdShowFailed(true);
    }

    @Override
    public void onInterstitialAdShowSucceeded(String placementName) {
        InterstitialController.getEventHandler().onAdShown(ad, adapter);
    }
}
