/*
 * Adapts AppodealX full-screen ad events to AdController callbacks for one request and adapter. On
 * load it copies the winning demand source, the eCPM and, when found, the matching ad unit onto
 * the adapter before reporting success, so callback handlers already see those values.
 */
package com.appodeal.ads.adapters;

import com.appodeal.ads.AdController;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodealx.sdk.AdError;
import com.appodealx.sdk.FullScreenAdListener;
import com.appodealx.sdk.FullScreenAdObject;

import org.json.JSONObject;

public class AppodealXAdListener implements FullScreenAdListener {

    private AdRequest3 adRequest;
    private AdAdapter adapter;

    AppodealXAdListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    @Override
    public int getPlacementId() {
        // The placement is read from the manager each time this is called, not fixed when the
        // listener was built.
        return AdController.getManager().getPlacement().getId();
    }

    @Override
    public void onFullScreenAdFailedToLoad(AdError error) {
        AdController.getCallback().onLoadFailed(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdLoaded(FullScreenAdObject adObject) {
        adapter.setDemandSource(adObject.getDemandSource());
        adapter.setEcpm(adObject.getEcpm());
        // The network looks up the ad unit by ad id. When none is found, adId and adUnit keep
        // their earlier values, but onLoaded still fires.
        JSONObject impressions = ((AppodealXNetwork) adapter.getNetwork()).findAdUnit(adObject.getAdId());
        if (impressions != null) {
            adapter.setAdId(adObject.getAdId());
            adapter.setAdUnit(impressions);
        }
        AdController.getCallback().onLoaded(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdExpired() {

    }

    @Override
    public void onFullScreenAdShown() {
        AdController.getCallback().onShown(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdClicked() {
        AdController.getCallback().onClicked(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdClosed(boolean finished) {
        // A finished view is reported before the close, so onFinished comes first whenever both
        // are sent.
        if (finished) {
            AdController.getCallback().onFinished(adRequest, adapter);
        }
        AdController.getCallback().onClosed(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdCompleted() {
        AdController.getCallback().onFinished(adRequest, adapter);
    }

    @Override
    public void onFullScreenAdFailedToShow(AdError adError) {
        AdController.getCallback().onShowFailed(true);
    }
}
