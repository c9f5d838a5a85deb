/*
 * Loads and shows an Amazon interstitial. load sets the app key from the ad unit's "amazon_key",
 * builds a new InterstitialAd wired to an AmazonAdListener and starts loading with targeting
 * options. show displays that ad only when it is ready.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.AdType;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.AmazonNetwork;

import org.json.JSONException;

public class AmazonInterstitial extends InterstitialNetworkAd<AmazonNetwork> {
    private InterstitialAd ad;

    public AmazonInterstitial(AmazonNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        // showAd() is attempted only when an ad exists and reports ready. A false at any step,
        // including showAd() itself returning false, reports a show failure instead.
        if (ad != null && ad.isReady() && ad.showAd()) {
            InterstitialController.getCallback().onAdShown(adRequest, this);
        } else {
            InterstitialController.getCallback().onAdShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        AdRegistration.setAppKey(getAdUnitJson().getString("amazon_key"));
        if (AdType.testMode) {
            AdRegistration.enableTesting(true);
        }
        // Each load replaces the previous ad object, so show acts on the latest request.
        ad = new InterstitialAd(activity);
        AmazonAdListener listener = new AmazonAdListener(adRequest, this);
        ad.setListener(listener);
        // Geolocation is enabled only when location is not globally disabled and consent does not
        // restrict data. Video ads are switched off through the advanced option.
        AdTargetingOptions options = new AdTargetingOptions()
                .enableGeoLocation(!GlobalSettings.disableLocation && !ConsentManager.isDataRestricted())
                .setAdvancedOption("enableVideoAds", "false");
        ad.loadAd(options);
    }
}
