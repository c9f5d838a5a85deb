/*
 * Forwards myTarget interstitial events to the shared callbacks for one request and adapter. Load,
 * no ad, click, dismiss and video completion map directly. Display first stores the network's
 * extracted ad data on the adapter, then reports the show. The no-ad reason string is not passed
 * on.
 */
package com.appodeal.ads.interstitial2;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.MyTargetNetwork;
import com.my.target.ads.InterstitialAd;

class MyTargetInterstitialListener implements InterstitialAd.InterstitialAdListener {
    private final AdRequest3 adRequest;
    private final AdAdapter adapter;

    MyTargetInterstitialListener(AdRequest3 adRequest, AdAdapter adapter) {
        this.adRequest = adRequest;
        this.adapter = adapter;
    }

    @Override
    public void onLoad(InterstitialAd ad) {
        AdCallbackManager.getCallbacks().onAdLoaded(adRequest, adapter);
    }

    @Override
    public void onNoAd(String reason, InterstitialAd ad) {
        AdCallbackManager.getCallbacks().onAdLoadFailed(adRequest, adapter);
    }

    @Override
    public void onClick(InterstitialAd ad) {
        AdCallbackManager.getCallbacks().onAdClicked(adRequest, adapter);

    }

    @Override
    public void onDisplay(InterstitialAd ad) {
        // The cast requires the adapter's network to be a MyTargetNetwork, as it is for
        // MyTargetInterstitialAdapter. The ad data is set before onAdShown so it is already in
        // place when that callback runs.
        adapter.setAdData(((MyTargetNetwork) adapter.getNetwork()).extractAdData(ad));
        AdCallbackManager.getCallbacks().onAdShown(adRequest, adapter);
    }

    @Override
    public void onDismiss(InterstitialAd ad) {
        AdCallbackManager.getCallbacks().onAdClosed(adRequest, adapter);
    }

    @Override
    public void onVideoCompleted(InterstitialAd ad) {
        AdCallbackManager.getCallbacks().onAdFinished(adRequest, adapter);
    }
}
