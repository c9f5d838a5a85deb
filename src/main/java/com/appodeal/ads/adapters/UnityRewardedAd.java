/*
 * Loads and shows a Unity Ads rewarded video for a placement read from the adapter's JSON data.
 * load registers a UnityAdsListener for the placement with the network and initializes the network
 * for rewarded ads. show plays the placement only if Unity Ads reports it ready and otherwise
 * reports a show failure.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.os.Build;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.AdType;
import com.appodeal.ads.networks.UnityAdsNetwork;
import com.unity3d.ads.UnityAds;

import org.json.JSONException;

public class UnityRewardedAd extends AdAdapter<UnityAdsNetwork> {

    private String zoneId;

    public UnityRewardedAd(UnityAdsNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 ad) {
        if (UnityAds.isReady(zoneId)) {
            UnityAds.show(activity, zoneId);
        } else {
            AdManager.getCallback().notifyShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 ad, int location) throws JSONException {
        if (Build.VERSION.SDK_INT < 16) {
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.InternalError);
            return;
        }
        // While the network is showing an ad, a new load is canceled rather than started.
        if (getNetwork().isShowing()) {
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.Canceled);
            return;
        }
        String appId = getJsonData().getString("app_id");
        // zone_id falls back to rewardedVideoZone when it is absent.
        zoneId = getJsonData().optString("zone_id", "rewardedVideoZone");

        UnityAdsNetwork unityAdsNetwork = getNetwork();
        unityAdsNetwork.prepare(activity);

        boolean registered = unityAdsNetwork.registerListener(zoneId, new UnityAdsListener(ad, this));
        if (registered) {
            unityAdsNetwork.initialize(activity, appId, AdType.REWARDED);

            // If the placement is already ready after initialize, loaded is reported at once
            // instead of waiting for the listener.
            if (UnityAds.isReady(zoneId)) {
                AdManager.getCallback().notifyLoaded(ad, this);
            }
        } else {
            // If the network refuses registration, the load fails with InternalError and
            // initialize is skipped.
            AdManager.getCallback().notifyFailed(ad, this, AdErrorType.InternalError);
        }
    }
}
