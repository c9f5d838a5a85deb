/*
 * Relays Presage interstitial callbacks to the interstitial controller, tagging each with the ad
 * request and network ad given at construction. Loaded, displayed and closed events map to the
 * matching controller calls. Not-available, not-loaded and any error code other than 4 all report
 * a load failure, while code 4 reports expiry. onAdAvailable does nothing, so in this listener
 * only onAdLoaded marks the ad as loaded.
 */
package com.appodeal.ads.interstitial;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;

import io.presage.interstitial.PresageInterstitialCallback;

public class PresageInterstitialListener implements PresageInterstitialCallback {

    private final AdRequest2 adCallback;
    private final InterstitialNetworkAd networkAd;

    /**
     * The constructor is package-private, so only classes in this package, such as
     * PresageInterstitialAd, create it.
     */
    PresageInterstitialListener(AdRequest2 adCallback, InterstitialNetworkAd networkAd) {
        this.adCallback = adCallback;
        this.networkAd = networkAd;
    }

    @Override
    public void onAdAvailable() {

    }

    @Override
    public void onAdClosed() {
        InterstitialController.getInstance().onAdClosed(adCallback, networkAd);
    }

    @Override
    public void onAdDisplayed() {
        InterstitialController.getInstance().onAdShown(adCallback, networkAd);
    }

    @Override
    public void onAdError(int errorCode) {
        switch (errorCode) {
            // Only error code 4 is routed to onAdExpired; every other code falls to the default
            // load failure.
            case 4:
                InterstitialController.getInstance().onAdExpired(adCallback, networkAd);
                break;
            default:
                InterstitialController.getInstance().onAdFailedToLoad(adCallback, networkAd);
        }
    }

    @Override
    public void onAdLoaded() {
        InterstitialController.getInstance().onAdLoaded(adCallback, networkAd);
    }

    @Override
    public void onAdNotAvailable() {
        InterstitialController.getInstance().onAdFailedToLoad(adCallback, networkAd);
    }

    @Override
    public void onAdNotLoaded() {
        InterstitialController.getInstance().onAdFailedToLoad(adCallback, networkAd);
    }
}
