/*
 * Drives Chartboost interstitials through the static Chartboost API, always using the location
 * "Video". load initializes the network with the app id and signature from config and installs a
 * delegate bound to this request. It then reports the ad loaded at once if one is already cached,
 * or asks the SDK to cache one and leaves the result to the delegate. show plays the cached ad or
 * reports a show failure.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.ChartboostDelegateManager;
import com.appodeal.ads.networks.ChartboostNetwork;
import com.chartboost.sdk.Chartboost;

import org.json.JSONException;

public class ChartboostInterstitial extends AdAdapter<ChartboostNetwork> {

    public ChartboostInterstitial(ChartboostNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        if (Chartboost.hasInterstitial("Video")) {
            Chartboost.showInterstitial("Video");
        } else {
            AdCallbackManager.getEventHandler().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        if (getNetwork().isDisabled()) {
            // A disabled network is reported as Canceled, and the SDK is neither initialized nor
            // asked to cache.
            AdCallbackManager.getEventHandler().onLoadError(adRequest, this, AdErrorType.Canceled);
            return;
        }

        // Both keys are required; a missing one throws JSONException before the network is
        // initialized.
        String appId = getConfig().getString("chartboost_id");
        String appSignature = getConfig().getString("chartboost_signature");

        getNetwork().initialize(activity, appId, appSignature);
        // The delegate is set on the static Chartboost API before caching, so the cache result
        // reaches this request; a later load replaces it.
        Chartboost.setDelegate(ChartboostDelegateManager.getInstance().createInterstitialDelegate(adRequest, this));
        if (Chartboost.hasInterstitial("Video")) {
            // An ad already cached counts as loaded right away and no cache request is made.
            AdCallbackManager.getEventHandler().onLoaded(adRequest, this);
        } else {
            Chartboost.cacheInterstitial("Video");
        }
    }
}
