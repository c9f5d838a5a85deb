/*
 * Loads and shows a StartApp rewarded video. load initializes the network with the app ID,
 * disables the splash screen, builds ad preferences with an optional minimum CPM and loads a
 * rewarded-video ad. A single StartAppAdListener serves as both the load and the video listener,
 * and show later passes that same listener to showAd.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.os.Build;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.StartAppNetwork;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.common.model.AdPreferences;

import org.json.JSONException;

public class StartAppRewardedAd extends AdAdapter<StartAppNetwork> {

    StartAppAdListener listener;
    StartAppAd rewardedAd;

    public StartAppRewardedAd(StartAppNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 ad) {
        if (rewardedAd != null && rewardedAd.isReady()) {
            rewardedAd.showAd(listener);
        } else {
            AdManager.getCallback().notifyShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 ad, int location) throws JSONException {
        // Devices below API level 16 fail the load with InternalError before any JSON is read.
        if (Build.VERSION.SDK_INT < 16) {
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.InternalError);
            return;
        }

        String appId = getJsonData().getString("app_id");
        // pf defaults to 0.0 and is applied only when positive: 0.5 sets a 0.5 minimum CPM, while
        // 0 or a negative value sets no floor.
        double pf = getJsonData().optDouble("pf", 0.0);

        getNetwork().initialize(appId, activity);

        StartAppAd.disableSplash();

        AdPreferences adPreferences = new AdPreferences();
        if (pf > 0) {
            adPreferences.setMinCpm(pf);
        }

        rewardedAd = new StartAppAd(activity);
        listener = new StartAppAdListener(ad, this);
        rewardedAd.setVideoListener(listener);
        rewardedAd.loadAd(StartAppAd.AdMode.REWARDED_VIDEO, adPreferences, listener);
    }
}
