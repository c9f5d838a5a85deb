/*
 * Loads an AppodealX rewarded video from a URL in the adapter params and shows it on request. load
 * creates a new RewardedVideoAd whose AppodealXAdListener reports the outcome. cancelLoad and
 * destroy act on that stored ad and skip it when none exists, while show reports a failure
 * instead.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.appodeal.ads.AdController;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.networks.AppodealXNetwork;
import com.appodeal.ads.session.SessionManager;
import com.appodealx.sdk.FullScreenAd;
import com.appodealx.sdk.RewardedVideoAd;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppodealXRewardedVideo extends AdAdapter<AppodealXNetwork> {

    FullScreenAd fullScreenAd;

    public AppodealXRewardedVideo(AppodealXNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, final AdRequest3 adRequest) {
        if (fullScreenAd != null) {
            fullScreenAd.show(activity);
        } else {
            AdController.getCallback().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, final AdRequest3 adRequest, int requestedAdsCount) throws JSONException {
        // getString throws JSONException when url is absent. An empty url is rejected as
        // IncorrectAdunit without creating an ad.
        String adUrl = getParams().getString("url");
        if (TextUtils.isEmpty(adUrl)) {
            AdController.getCallback().onLoadError(adRequest, this, AdErrorType.IncorrectAdunit);
            return;
        }
        // Tracking data is added to the URL only when the optional top flag is true. The flag
        // defaults to false.
        if (getParams().optBoolean("top", false)) {
            adUrl = TrackerUtils.addTrackingInfo(activity, adRequest.getTrackingInfo(), adUrl);
        }

        List<JSONObject> participatingDemandSources = getNetwork().getAdUnits(getParams());

        fullScreenAd = new RewardedVideoAd();
        // The session id and the demand sources the network lists for these params are sent with
        // the load.
        fullScreenAd.loadAd(activity, adUrl, participatingDemandSources, SessionManager.getInstance().getSessionId(), new AppodealXAdListener(adRequest, this));
    }

    @Override
    public void cancelLoad(int impressionInterval) {
        // The base cancellation runs first, then the in-flight AppodealX load is cancelled.
        super.cancelLoad(impressionInterval);

        if (fullScreenAd != null) {
            fullScreenAd.cancel();
        }
    }

    @Override
    protected void destroy(Context ctx) {
        if (fullScreenAd != null) {
            fullScreenAd.destroy();
            fullScreenAd = null;
        }
    }
}
