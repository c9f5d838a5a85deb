/*
 * Loads and shows Mintegral interstitials. load reads unit id, app id and key from the ad unit's
 * JSON, initializes the network, builds an MTGInterstitialHandler bound to the unit id and starts
 * preloading. Results arrive through MintegralInterstitialListener. show uses the handler that
 * load stored, so it needs a prior load.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.appodeal.ads.InterstitialAdRequest;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.MintegralAdNetwork;
import com.mintegral.msdk.out.MTGInterstitialHandler;

import java.util.HashMap;
import java.util.Map;

public class MintegralInterstitialAdapter extends InterstitialNetworkAd<MintegralAdNetwork> {
    /**
     * Set by load and read by show; null until the first load.
     */
    MTGInterstitialHandler interstitialHandler;

    public MintegralInterstitialAdapter(MintegralAdNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, InterstitialAdRequest adRequest) {
        if (interstitialHandler != null) {
            interstitialHandler.show();
        } else {
            // Without a handler the show is reported as failed instead of being attempted.
            InterstitialController.getEventHandler().onAdShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, InterstitialAdRequest adRequest, int requestedAdType) {
        try {
            String unitId = getJsonData().getString("unit_id");
            String appId = getJsonData().getString("app_id");
            String appKey = getJsonData().getString("api_key");
            getNetwork().initialize(activity, appId, appKey);
            Map<String, Object> map = new HashMap();
            map.put("unit_id", unitId);
            interstitialHandler = new MTGInterstitialHandler(activity, map);
            interstitialHandler.setInterstitialListener(new MintegralInterstitialListener(adRequest, MintegralInterstitialAdapter.this));
            interstitialHandler.preload();
        } catch (Throwable th) {
            // Any failure, including a missing JSON key from getString, leaves load unchanged even
            // though load declares no checked exception.
            throw rethrow(th);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
