/*
 * Loads and shows a myTarget interstitial. load reads the numeric slot id, sets up the SDK,
 * creates the ad with the network's custom parameters and a MyTargetInterstitialListener, then
 * starts loading. show plays the stored ad and destroy releases it.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.content.Context;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.MyTargetNetwork;
import com.my.target.ads.InterstitialAd;

import org.json.JSONException;

public class MyTargetInterstitialAdapter extends AdAdapter<MyTargetNetwork> {

    InterstitialAd interstitialAd;

    public MyTargetInterstitialAdapter(MyTargetNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // Requires a prior load: the field is null before load and after destroy.
        interstitialAd.show();
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        // getInt throws JSONException when the slot id is missing or not numeric.
        int slotId = getAdUnitData().getInt("mailru_slot_id");
        getNetwork().setupSdk();

        interstitialAd = new InterstitialAd(slotId, activity);
        // Custom parameters are applied before the listener is set and the load starts.
        getNetwork().applyCustomParams(activity, interstitialAd.getCustomParams());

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
