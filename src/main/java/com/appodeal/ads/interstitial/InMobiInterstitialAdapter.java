/*
 * Loads and shows an InMobi interstitial. load initializes the InMobi SDK and the network with the
 * ad unit's account id, then creates an InMobiInterstitial for the numeric placement with an
 * InMobiAdListener. It tags the ad with partner extras and loads it. show reads the creative id
 * and displays the ad when it is ready.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.InMobiNetwork;
import com.inmobi.ads.InMobiInterstitial;
import com.inmobi.sdk.InMobiSdk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class InMobiInterstitialAdapter extends InterstitialNetworkAd<InMobiNetwork> {
    private InMobiInterstitial inMobiAd;

    public InMobiInterstitialAdapter(InMobiNetwork adNetwork) {
        super(adNetwork);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        if (inMobiAd.isReady()) {
            // The creative id is captured just before showing, while the ad reports ready.
            setCreativeId(getAdNetwork().getCreativeId(inMobiAd));
            inMobiAd.show();
        } else {
            InterstitialController.getCallback().onAdShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        final String appId = getAdUnitJson().getString("acc_id");
        final String placementId = getAdUnitJson().getString("placement_id");
        InMobiSdk.init(activity, appId);
        getAdNetwork().initialize(activity);
        // placement_id is read as a string and parsed to a long. A non-numeric value throws
        // NumberFormatException, which is not a JSONException.
        inMobiAd = new InMobiInterstitial(
                activity,
                Long.parseLong(placementId),
                new InMobiAdListener(adRequest, this));
        Map<String, String> map = new HashMap<>();
        map.put("tp", "c_appodeal");
        map.put("tp-ver", Appodeal.getVersion());
        inMobiAd.setExtras(map);
        inMobiAd.load();
    }
}
