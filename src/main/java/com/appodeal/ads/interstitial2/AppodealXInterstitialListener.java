/*
 * Turns AppodealX full-screen callbacks into shared event-handler calls for one request and
 * adapter. On load it copies the demand source and eCPM onto the adapter. When the network knows
 * the winning ad unit, it also swaps in that unit's config and id before reporting the ad loaded.
 * Each later callback (shown, clicked, completed, closed, failed to load or show) maps to one
 * event call, and expiry is ignored.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodealx.sdk.AdError;
import com.appodealx.sdk.FullScreenAdListener;
import com.appodealx.sdk.FullScreenAdObject;

import org.json.JSONObject;

public class AppodealXInterstitialListener implements FullScreenAdListener {

    private final AdRequest3 adRequest;
    private AdAdapter adapter;

    AppodealXInterstitialListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    @Override
    public int getPlacementId() {
        // Reads the id of the ad manager's current placement each time the SDK asks; there is no
        // null check on the placement.
        return AdCallbackManager.getAdManager().getPlacement().getId();
    }

    @Override
    public void onFullScreenAdLoaded(FullScreenAdObject fullScreenAdObject) {
        adapter.setDemandSource(fullScreenAdObject.getDemandSource());
        adapter.setEcpm(fullScreenAdObject.getEcpm());
        // Looks up the winning ad unit by the loaded ad's id; a null result leaves the adapter's
        // own config and ad id unchanged.
        JSONObject impressionParams = ((AppodealXNetwork) adapter.getNetwork()).findAdUnit(fullScreenAdObject.getAdId());
        if (impressionParams != null) {
            adapter.setConfig(impressionParams);
            adapter.setAdId(fullScreenAdObject.getAdId());
        }

        // Reported after the adapter fields are updated, so handlers see the winning demand
        // source, eCPM and config.
        AdCallbackManager.getEventHandler().onLoaded(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdExpired() {

    }

    @Override
    public void onFullScreenAdFailedToLoad(AdError error) {
        // The AdError details are not passed on; every load error becomes the same failure event.
        AdCallbackManager.getEventHandler().onLoadFailed(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdFailedToShow(AdError error) {
        AdCallbackManager.getEventHandler().onShowFailed(true);
    }

    @Override
    public void onFullScreenAdShown() {
        AdCallbackManager.getEventHandler().onShown(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdClosed(boolean b) {
        // The boolean argument is not read; every close is reported the same way.
        AdCallbackManager.getEventHandler().onClosed(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdClicked() {
        AdCallbackManager.getEventHandler().onClicked(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdCompleted() {
        AdCallbackManager.getEventHandler().onFinished(adRequest, adapter);
    }
}
