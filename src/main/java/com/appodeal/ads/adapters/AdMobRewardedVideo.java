/*
 * Loads and shows an AdMob rewarded video for one request, with events relayed through
 * AdMobListener. load must run before show, because load fills the rewardedVideoAd and listener
 * fields. show reports a show failure while the ad is absent or not yet loaded. destroy releases
 * the ad and clears the field, so a later show fails until the next load.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdController;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.networks.AdMobNetwork;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import org.json.JSONException;

public class AdMobRewardedVideo extends AdAdapter<AdMobNetwork> {

    private RewardedVideoAd rewardedVideoAd;
    private AdMobListener listener;

    public AdMobRewardedVideo(AdMobNetwork network) {
        super(network);
        setMinApiLevel(18);
    }

    @Override
    public void show(final Activity activity, final AdRequest3 request) {
        if (rewardedVideoAd != null && rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        } else {
            AdController.getCallback().onShowFailed(true);
        }
    }

    @Override
    public void load(final Activity activity, final AdRequest3 request, int requestedAdsCount) throws JSONException {
        // A disabled network ends the load with a Canceled error before any SDK setup happens.
        if (getNetwork().isDisabled()) {
            AdController.getCallback().onLoadError(request, this, AdErrorType.Canceled);
            return;
        }

        // getString throws JSONException when admob_key is missing, and load passes that on to its
        // caller.
        String appodealKey = getParams().getString("admob_key");

        getNetwork().initialize(activity);
        AdRequest adRequest = getNetwork().createAdRequest(activity);

        this.listener = new AdMobListener(request, this);
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity);
        // The listener is attached before loadAd so that the load outcome reaches this request.
        rewardedVideoAd.setRewardedVideoAdListener(listener);
        rewardedVideoAd.loadAd(appodealKey, adRequest);
    }

    @Override
    protected void destroy(Context ctx) {
        if (rewardedVideoAd != null) {
            // The listener is cleared only if it is still the one this adapter set, so any other
            // listener is left in place.
            if (listener == rewardedVideoAd.getRewardedVideoAdListener()) {
                rewardedVideoAd.setRewardedVideoAdListener(null);
            }

            rewardedVideoAd.destroy(ctx);
            rewardedVideoAd = null;
        }
    }
}
