/*
 * Bridges AppodealX full-screen ad events for one request and adapter to the shared interstitial
 * callback. On load it copies the demand source and eCPM onto the adapter. When the network
 * recognizes the loaded ad id, it also copies the matching ad unit JSON and that id. Show, close,
 * click and failures are forwarded, while completion and expiry are ignored.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodealx.sdk.AdError;
import com.appodealx.sdk.FullScreenAdListener;
import com.appodealx.sdk.FullScreenAdObject;

import org.json.JSONObject;

public class AppodealXAdListener implements FullScreenAdListener {
    private final AdRequest2 callback;
    private final InterstitialNetworkAd adapter;

    public AppodealXAdListener(AdRequest2 adRequest2, InterstitialNetworkAd adapter) {
        this.callback = adRequest2;
        this.adapter = adapter;
    }

    @Override
    public void onFullScreenAdFailedToLoad(AdError error) {
        InterstitialController.getCallback().onAdLoadFailed(callback, adapter);
    }

    @Override
    public void onFullScreenAdLoaded(FullScreenAdObject ad) {
        adapter.setDemandSource(ad.getDemandSource());
        adapter.setEcpm(ad.getEcpm());
        // When findAdUnit returns null, the adapter keeps its earlier ad unit info and id, and the
        // load is still reported.
        final JSONObject extra = ((AppodealXNetwork) adapter.getAdNetwork()).findAdUnit(ad.getAdId());
        if (extra != null) {
            adapter.setAdUnitInfo(extra);
            adapter.setAdId(ad.getAdId());
        }
        InterstitialController.getCallback().onAdLoaded(callback, adapter);
    }

    @Override
    public void onFullScreenAdCompleted() {

    }

    @Override
    public void onFullScreenAdShown() {
        InterstitialController.getCallback().onAdShown(callback, adapter);
    }

    @Override
    public void onFullScreenAdFailedToShow(AdError adError) {
        // Show failures are reported without the request or adapter, unlike the other events.
        InterstitialController.getCallback().onAdShowFailed(true);
    }

    @Override
    public void onFullScreenAdClosed(boolean finished) {
        InterstitialController.getCallback().onAdClosed(callback, adapter);
    }

    @Override
    public void onFullScreenAdClicked() {
        InterstitialController.getCallback().onAdClicked(callback, adapter);
    }

    @Override
    public void onFullScreenAdExpired() {

    }

    @Override
    public int getPlacementId() {
        // The placement id comes from the interstitial controller's current placement.
        return InterstitialController.getInstance().getPlacement().getId();
    }
}
