/*
 * Drives Chartboost interstitials through the SDK's static API at the fixed location
 * "Interstitial". load stops with a canceled error when the network is unavailable. Otherwise it
 * initializes the network with the ad unit's id and signature and installs a delegate bound to
 * this request. It then either reports an already cached ad at once or asks the SDK to cache one.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.ChartboostDelegateProvider;
import com.appodeal.ads.networks.ChartboostNetwork;
import com.chartboost.sdk.Chartboost;

import org.json.JSONException;
import org.json.JSONObject;

public class ChartboostInterstitial extends InterstitialNetworkAd<ChartboostNetwork> {

    public ChartboostInterstitial(ChartboostNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        if (Chartboost.hasInterstitial("Interstitial")) {
            Chartboost.showInterstitial("Interstitial");
        } else {
            InterstitialController.getCallback().onAdShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        if (getAdNetwork().isUnavailable()) {
            InterstitialController.getCallback().onAdLoadError(adRequest, this, AdErrorType.Canceled);
            return;
        }
        JSONObject data = getAdUnitJson();
        String appId = data.getString("chartboost_id");
        String appSignature = data.getString("chartboost_signature");
        getAdNetwork().initialize(activity, appId, appSignature);
        // The delegate is set before the cache check, so events from cacheInterstitial reach this
        // request's callback. It replaces any delegate installed by an earlier load.
        Chartboost.setDelegate(ChartboostDelegateProvider.getInstance().createDelegate(adRequest, this));
        if (Chartboost.hasInterstitial("Interstitial")) {
            InterstitialController.getCallback().onAdLoaded(adRequest, this);
        } else {
            Chartboost.cacheInterstitial("Interstitial");
        }
    }
}
