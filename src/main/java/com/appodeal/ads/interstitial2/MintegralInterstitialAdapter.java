/*
 * Adapts a Mintegral interstitial video handler to the shared adapter contract. load reads the
 * unit, app and key values from the ad unit data, initializes the network, then builds a handler
 * for the placement with a MintegralVideoListener and starts loading. show plays that handler, or
 * reports a failed show when no handler exists.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.MintegralAdNetwork;
import com.mintegral.msdk.interstitialvideo.out.MTGInterstitialVideoHandler;

import lombok.SneakyThrows;

public class MintegralInterstitialAdapter extends AdAdapter<MintegralAdNetwork> {

    MTGInterstitialVideoHandler interstitialVideo;

    public MintegralInterstitialAdapter(MintegralAdNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // The handler is null until load has reached its construction, so a show before that is
        // reported as failed instead.
        if (interstitialVideo != null) {
            interstitialVideo.show();
        } else {
            AdCallbackManager.getCallbacks().onShowFailed(true);
        }
    }

    @Override
    @SneakyThrows
    public void load(Activity activity, AdRequest3 adRequest, int requestId) {
        // A missing key makes getString throw JSONException, which @SneakyThrows lets escape
        // without a throws clause.
        String placementId = getAdUnitData().getString("unit_id");
        String appId = getAdUnitData().getString("app_id");
        String appKey = getAdUnitData().getString("api_key");

        getNetwork().initialize(activity, appId, appKey);

        // Each load replaces the previous handler, so show always uses the latest one.
        interstitialVideo = new MTGInterstitialVideoHandler(activity, placementId);
        interstitialVideo.setRewardVideoListener(new MintegralVideoListener(adRequest, this));
        interstitialVideo.load();
    }
}
