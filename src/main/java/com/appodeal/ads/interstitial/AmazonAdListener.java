/*
 * Relays Amazon interstitial SDK events to the shared interstitial callback, tagging each one with
 * the request and adapter given at construction. Load success, load failure and dismissal become
 * loaded, load-failed and closed, while expand and collapse are ignored.
 */
package com.appodeal.ads.interstitial;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.AmazonNetwork;

public class AmazonAdListener implements AdListener {
    private final AdRequest2 callback;
    private final InterstitialNetworkAd adapter;

    AmazonAdListener(AdRequest2 adRequest,
                    InterstitialNetworkAd interstitialNetworkAd) {
        this.callback = adRequest;
        this.adapter = interstitialNetworkAd;
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        // The creative id is set before the loaded report, so the callback already sees it. The
        // cast requires the adapter's network to be an AmazonNetwork.
        adapter.setCreativeId(((AmazonNetwork) adapter.getAdNetwork()).getCreativeId(ad));
        InterstitialController.getCallback().onAdLoaded(callback, adapter);
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        InterstitialController.getCallback().onAdLoadFailed(callback, adapter);
    }

    @Override
    public void onAdExpanded(Ad ad) {

    }

    @Override
    public void onAdCollapsed(Ad ad) {

    }

    @Override
    public void onAdDismissed(Ad ad) {
        InterstitialController.getCallback().onAdClosed(callback, adapter);
    }
}
