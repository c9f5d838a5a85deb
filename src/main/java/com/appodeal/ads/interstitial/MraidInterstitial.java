/*
 * Loads MRAID markup through an MraidLoader and displays it inside the SDK's InterstitialActivity.
 * load clears the previous ad and starts the loader. On success, onLoaded records the creative id
 * and builds an MRAIDInterstitial from the loader's data; on failure, the load-failed callback
 * fires. show only starts the interstitial activity, and showInActivity attaches the prepared ad
 * to that activity, displays it and reports it shown.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.util.Pair;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialActivity;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.TrackerUtils;
import com.appodeal.ads.ActivityHelper;
import com.appodeal.ads.networks.MraidNetwork;
import com.appodeal.ads.networks.mraid.MraidLoader;

import org.json.JSONException;
import org.nexage.sourcekit.mraid.MRAIDInterstitial;

public class MraidInterstitial extends InterstitialNetworkAd<MraidNetwork> implements MraidLoader.Callback<AdRequest2> {
    /**
     * Optional base URL from the ad unit, null when absent, passed on to the built ad.
     */
    String baseUrl;
    private MRAIDInterstitial mraidAd;
    private InterstitialActivity activity;

    public MraidInterstitial(MraidNetwork adNetwork) {
        super(adNetwork);
    }

    /**
     * Package-private factory for the loader, with this adapter as the loader's callback.
     */
    MraidLoader<AdRequest2> createRequest(AdRequest2 request, String url) {
        return new MraidLoader<>(this, request, url);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        TrackerUtils.startInterstitialActivity(activity);
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        // Clearing first keeps an ad from an earlier load from being attached before this load
        // completes.
        mraidAd = null;
        String url = getAdUnitJson().getString("url");
        baseUrl = getAdUnitJson().optString("base_url", null);
        createRequest(adRequest, url).load();
    }

    @Override
    public void showInActivity(InterstitialActivity activity, AdRequest2 adUnit) {
        // The activity is kept so getActivity can return it and destroy can release it.
        this.activity = activity;
        activity.setMraidInterstitial(mraidAd);
        ActivityHelper.prepare(activity);
        mraidAd.show(activity);
        InterstitialController.getCallback().onAdShown(adUnit, this);
    }

    @Override
    public void onLoadFailed(AdRequest2 request) {
        InterstitialController.getCallback().onAdLoadFailed(request, this);
    }

    @Override
    public void onLoaded(AdRequest2 request, Pair<String, Pair<Integer, Integer>> data) {
        setCreativeId(data.first);
        // Builds the ad with the application context. The nested pair's two integers and baseUrl
        // are passed along to createRequestAd.
        mraidAd = createRequestAd(
                Appodeal.context,
                request,
                null,
                0,
                data.second.first,
                data.second.second,
                true,
                baseUrl);
    }

    @Override
    protected void destroy(Context context) {
        if (mraidAd != null) {
            mraidAd.destroy();
            mraidAd = null;
        }
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public InterstitialActivity getActivity() {
        return activity;
    }
}
