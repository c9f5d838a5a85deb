/*
 * Loads a StartApp full-page interstitial. load initializes the network with the config's
 * "app_id", disables the splash, and applies an optional minimum CPM. The same StartAppListener
 * passed to loadAd is reused for showAd, so load and show events reach the controller through one
 * object. show falls back to setShowFailed when no ad is ready.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.StartAppNetwork;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.common.model.AdPreferences;

import org.json.JSONException;

public class StartAppInterstitialAd extends InterstitialNetworkAd<StartAppNetwork> {

    private StartAppAd startAppAd;
    /**
     * Kept from load so that showAd uses the listener bound to that load's ad request.
     */
    private StartAppListener adListener;

    public StartAppInterstitialAd(StartAppNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        if (startAppAd != null && startAppAd.isReady()) {
            startAppAd.showAd(adListener);
        } else {
            InterstitialController.getInstance().setShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        String appId = getJsonData().getString("app_id");
        // "pf" defaults to 0, and only a positive value sets a minimum CPM: pf 0.5 sets 0.5, while
        // a missing pf or -1 leaves it unset.
        double priceFloor = getJsonData().optDouble("pf", 0);

        getNetwork().initialize(appId, activity);

        // The splash is disabled on each load, before the ad object is created.
        StartAppAd.disableSplash();
        
        AdPreferences preferences = new AdPreferences();
        if (priceFloor > 0) {
            preferences.setMinCpm(priceFloor);
        }
        startAppAd = new StartAppAd(activity);

        adListener = new StartAppListener(adRequest, this);

        startAppAd.loadAd(StartAppAd.AdMode.FULLPAGE, preferences, adListener);
    }
}
