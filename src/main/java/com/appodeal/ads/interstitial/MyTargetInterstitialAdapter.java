/*
 * Loads and shows myTarget interstitials for the slot id in the unit's "mailru_slot_id" field,
 * with results reported through MyTargetInterstitialListener. load prepares the network and fills
 * the ad's custom parameters before loading; show and destroy act on the ad that load stored.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.MyTargetNetwork;
import com.my.target.ads.InterstitialAd;

import org.json.JSONException;

public class MyTargetInterstitialAdapter extends InterstitialNetworkAd<MyTargetNetwork> {
    private InterstitialAd interstitialAd;

    public MyTargetInterstitialAdapter(MyTargetNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest adRequest) {
        interstitialAd.show();
    }

    @Override
    public void load(Activity activity, InterstitialAdRequest adRequest, int requestedAdType) throws JSONException {
        // getInt throws JSONException when the slot id is missing or not a number, ending load
        // before any ad is created.
        int slotId = getJsonData().getInt("mailru_slot_id");
        getNetwork().prepare();
        interstitialAd = new InterstitialAd(slotId, activity);
        getNetwork().fillCustomParams(activity, interstitialAd.getCustomParams());
        interstitialAd.setListener(new MyTargetInterstitialListener(adRequest, this));
        interstitialAd.load();
    }

    @Override
    protected void destroy(Context context) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
