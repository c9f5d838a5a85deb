/*
 * Wraps a Google Mobile Ads interstitial. load reads "admob_key", initializes the network, builds
 * the request through AdMobNetwork and attaches an AdMobListener that reports back to the
 * interstitial controller. show displays the ad only once it has loaded, and otherwise marks the
 * show as failed; releaseResources detaches the listener.
 */
package com.appodeal.ads.interstitial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.AdMobNetwork;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONException;

public class AdMobInterstitialAd extends InterstitialNetworkAd<AdMobNetwork> {

     private InterstitialAd interstitialAd;

    public AdMobInterstitialAd(AdMobNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        // interstitialAd is assigned only in load, so show depends on load having run first.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            InterstitialController.getInstance().setShowFailed(true);
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        String key = getJsonData().getString("admob_key");
        
        // The network is initialized on every load, before the ad object is created.
        getNetwork().initialize((Context) activity);
        
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(key);
        
        AdRequest request = getNetwork().buildAdRequest(activity);
        
        interstitialAd.setAdListener(new AdMobListener(adRequest, this));
        interstitialAd.loadAd(request);
    }

    @Override
    protected void releaseResources(Context context) {
        if (interstitialAd != null) {
            // Only the listener is cleared and the InterstitialAd itself is kept, so SDK callbacks
            // stop reaching the controller after release.
            interstitialAd.setAdListener(null);
        }
    }
	
}
