/*
 * Loads and shows an AdColony interstitial through the shared ad callback manager. load reads the
 * zone, store, app id and consent values from the adapter params and initializes the network with
 * them. It then requests an interstitial, and the result goes to an AdColonyLoadListener built
 * with this adapter. show and destroy act on the package-private interstitial field, which load
 * itself never assigns.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.AdColonyNetwork;

import java.util.HashSet;

import org.json.JSONObject;

public class AdColonyInterstitialAdapter extends AdAdapter<AdColonyNetwork> {
    AdColonyInterstitial interstitial;

    public AdColonyInterstitialAdapter(AdColonyNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        // An expired interstitial is not played; a show failure is reported through the callback
        // manager instead.
        if (!interstitial.isExpired()) {
            interstitial.show();
        } else {
            AdCallbackManager.getInstance().onShowFailed(true);
        }
    }

    public static HashSet<String> zoneIds = new HashSet<>();

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int adType) {
        try {
            String zoneId = getParams().getString("zone_id");
            JSONObject zones = getParams().getJSONObject("zones");
            String store = getParams().getString("store");
            String appId = getParams().getString("app_id");
            // optString lets a missing consent string pass, while the getString calls above throw
            // JSONException when their key is absent.
            String token = getParams().optString("consent_string");
            getNetwork().initialize(activity, store, appId, zones, zoneId, token);
            AdColonyAdOptions ad_options = getNetwork().getAdOptions(activity);
            AdColony.requestInterstitial(zoneId, new AdColonyLoadListener(adRequest, this), ad_options);
        } catch (Throwable throwable) {
            // The original throwable, such as a JSONException for a missing zone_id, propagates
            // unwrapped; the throw keyword only satisfies the compiler because sneakyThrow never
            // returns.
            throw sneakyThrow(throwable);
        }
    }

    @Override
    protected void destroy(Context context) {
        if (interstitial != null) {
            // Clearing the listener before destroy keeps later SDK callbacks from reaching this
            // adapter, and nulling the field lets a second destroy skip the block.
            interstitial.setListener(null);
            interstitial.destroy();
            interstitial = null;
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
