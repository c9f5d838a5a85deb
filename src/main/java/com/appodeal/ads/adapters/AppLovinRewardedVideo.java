/*
 * Loads an AppLovin incentivized interstitial and shows it with an AppLovinAdListener that reports
 * events back to AdController. load sets up the SDK, consent, listener and interstitial in that
 * order. show reuses the listener and interstitial stored by the last load.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.AppLovinNetwork;

import org.json.JSONException;

public class AppLovinRewardedVideo extends AdAdapter<AppLovinNetwork> {

    AppLovinIncentivizedInterstitial interstitial;
    AppLovinAdListener listener;

    public AppLovinRewardedVideo(AppLovinNetwork network) {
        super(network);
        setMinApiLevel(18);
    }

    @Override
    public void show(final Activity activity, final AdRequest3 adRequest) {
        // The same listener fills all four listener roles. interstitial is assigned only in load,
        // so before load or after destroy show failure is reported.
        if (interstitial != null) {
            interstitial.show(activity, listener, listener, listener, listener);
        } else {
            AdController.getCallback().onShowFailed(true);
        }
    }

    @Override
    public void load(final Activity activity, final AdRequest3 adRequest, int requestedAdsCount) throws JSONException {
        // applovin_key is required, and getString throws JSONException without it. zone_id is
        // optional, and optString yields an empty string when it is absent.
        String appodealKey = getParams().getString("applovin_key");
        String zoneIdentifier = getParams().optString("zone_id");

        AppLovinSdk sdk = AppLovinSdk.getInstance(appodealKey, new AppLovinSdkSettings(), activity);
        sdk.initializeSdk();
        // Consent is set on every load from ConsentManager's current answer, before any ad is
        // requested.
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.hasConsent(), activity);

        listener = new AppLovinAdListener(adRequest, this);

        // An empty zone id creates the default incentivized interstitial. Any other value targets
        // that zone.
        interstitial = TextUtils.isEmpty(zoneIdentifier) ? AppLovinIncentivizedInterstitial.create(sdk) : AppLovinIncentivizedInterstitial.create(zoneIdentifier, sdk);
        interstitial.preload(listener);
    }

    @Override
    protected void destroy(Context ctx) {
        // Only the reference is dropped, which makes show report a failure until load runs again.
        if (interstitial != null) {
            interstitial = null;
        }
    }
}
