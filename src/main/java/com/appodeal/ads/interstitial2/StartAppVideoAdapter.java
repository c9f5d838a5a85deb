/*
 * Loads and shows a StartApp video ad. load initializes the network with the app id, turns off the
 * splash screen and applies an optional minimum CPM. It keeps both the StartAppAd and its
 * listener, so show plays the ad with the same listener that received the load events.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.StartAppNetwork;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.common.model.AdPreferences;

import org.json.JSONException;

public class StartAppVideoAdapter extends AdAdapter<StartAppNetwork> {
    private StartAppAd startAppAd;
    private StartAppVideoListener adListener;

    public StartAppVideoAdapter(StartAppNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // The null check covers show being called before any load.
        if (startAppAd != null && startAppAd.isReady()) {
            startAppAd.showAd(adListener);
        } else {
            AdCallbackManager.getInstance().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int adType) throws JSONException {
        String appId = getParams().getString("app_id");
        // pf defaults to 0, and only a positive value sets a floor: pf 0.5 sets a minimum CPM of
        // 0.5, while a missing, zero or negative pf leaves it unset.
        double pf = getParams().optDouble("pf", 0);
        getNetwork().initialize(appId, activity);
        StartAppAd.disableSplash();
        AdPreferences adPreferences = new AdPreferences();
        if (pf > 0) {
            adPreferences.setMinCpm(pf);
        }
        startAppAd = new StartAppAd(activity);
        adListener = new StartAppVideoListener(adRequest, this);
        startAppAd.loadAd(StartAppAd.AdMode.VIDEO, adPreferences, adListener);
    }
}
