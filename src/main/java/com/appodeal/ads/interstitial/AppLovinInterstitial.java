/*
 * Loads an AppLovin interstitial through the SDK ad service and shows it in a dialog. load must
 * run before show. It creates the SDK instance and the listener that show attaches, and that
 * listener stores the received ad in loadedAd for show to render.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.text.TextUtils;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.AppLovinNetwork;

import org.json.JSONException;

public class AppLovinInterstitial extends InterstitialNetworkAd<AppLovinNetwork> {
    /**
     * Package-private so AppLovinAdListener can set it once a received ad passes its checks.
     */
    AppLovinAd loadedAd;
    private AppLovinSdk sdk;
    private AppLovinAdListener listener;

    public AppLovinInterstitial(AppLovinNetwork appLovinNetwork) {
        super(appLovinNetwork);
        // Declares a minimum API level of 18 through the base class.
        setMinApiLevel(18);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        final AppLovinInterstitialAdDialog adDialog = AppLovinInterstitialAd.create(sdk, activity);
        adDialog.setAdDisplayListener(listener);
        adDialog.setAdClickListener(listener);
        adDialog.showAndRender(loadedAd);
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        final String sdkkey = getAdUnitJson().getString("applovin_key");
        boolean checkVideo = getAdUnitJson().optBoolean("check_video", false);
        String zone_id = getAdUnitJson().optString("zone_id");
        sdk = AppLovinSdk.getInstance(sdkkey, new AppLovinSdkSettings(), activity);
        sdk.initializeSdk();
        // Consent is passed to AppLovin on every load, before any ad is requested.
        AppLovinPrivacySettings.setHasUserConsent(ConsentManager.hasConsent(), activity);
        AppLovinAdService adService = sdk.getAdService();
        listener = new AppLovinAdListener(adRequest, this, checkVideo);
        // optString returns an empty string when zone_id is missing. An empty or missing zone
        // falls back to a plain interstitial-size request; otherwise the zone id drives the
        // request.
        if (TextUtils.isEmpty(zone_id)) {
            adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, listener);
        } else {
            adService.loadNextAdForZoneId(zone_id, listener);
        }
    }
}
