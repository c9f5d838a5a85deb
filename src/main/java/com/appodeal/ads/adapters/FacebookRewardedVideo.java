/*
 * Adapts a Facebook RewardedVideoAd to the AdAdapter contract. load creates a new ad for the
 * configured key and leaves load results to FacebookRewardedListener, show plays it, and destroy
 * releases it. The single ad field is shared by these calls and is null before load and after
 * destroy.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.FacebookNetwork;
import com.facebook.ads.RewardedVideoAd;

import org.json.JSONException;

public class FacebookRewardedVideo extends AdAdapter<FacebookNetwork> {

    private RewardedVideoAd rewardedVideoAd;

    public FacebookRewardedVideo(FacebookNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // An ad that is missing, still loading or invalidated is reported as a failed show and is
        // not played.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded() && !rewardedVideoAd.isAdInvalidated()) {
            setContent(getNetwork().getAdContent(rewardedVideoAd));
            rewardedVideoAd.show();
        } else {
            AdController.getVideoController().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int id) throws JSONException {
        // Below API level 15 the load fails at once with InternalError, and no SDK object is
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AdController.getVideoController().onLoadFailed(adRequest, this, AdErrorType.InternalError);
        } else {
            String appKey = getParams().getString("facebook_key");
            getNetwork().initialize(activity);
            rewardedVideoAd = new RewardedVideoAd(activity, appKey);
            rewardedVideoAd.setAdListener(new FacebookRewardedListener(adRequest, this));
            rewardedVideoAd.loadAd();
        }
    }

    @Override
    protected void destroy(Context context) {
        if (rewardedVideoAd != null) {
            // The listener is detached before destroy, so the released ad no longer calls back
            // into this adapter.
            rewardedVideoAd.setAdListener(null);
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }

}
