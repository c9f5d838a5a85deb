/*
 * Loads and shows an AdColony interstitial for one ad request. load reads the zone, zone map,
 * store, app ID and optional consent string from the adapter's JSON data and initializes the
 * network with them. It then requests an interstitial for the zone, and an AdColonyAdListener that
 * also serves as AdColony's reward listener receives the callbacks. show plays only a non-null,
 * unexpired interstitial held in the package-visible field and otherwise reports a show failure.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;
import android.content.Context;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.AdColonyNetwork;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class AdColonyInterstitialAd extends AdAdapter<AdColonyNetwork> {

    public static HashSet<String> loadedZones = new HashSet<>();
    AdColonyInterstitial interstitial;
    private AdColonyAdListener listener;

    public AdColonyInterstitialAd(AdColonyNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest3 ad) {
        if (interstitial != null && !interstitial.isExpired()) {
            interstitial.show();
        } else {
            AdManager.getCallback().notifyShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest3 ad, int location) throws JSONException {
        // getString throws JSONException if zone_id, zones, store or app_id is absent, so load
        // stops before any SDK call; consent_string is optional.
        String zoneId = getJsonData().getString("zone_id");
        JSONObject zones = getJsonData().getJSONObject("zones");
        String store = getJsonData().getString("store");
        String appId = getJsonData().getString("app_id");
        String consentString = getJsonData().optString("consent_string");

        getNetwork().initialize(activity, store, appId, zones, zoneId, consentString);

        AdColonyAdOptions adColonyAdOptions = getNetwork().getAdOptions(activity);

        listener = new AdColonyAdListener(ad, this);
        // One listener gets both reward events and the request callbacks, and each load replaces
        // the global reward listener with its own.
        AdColony.setRewardListener(listener);
        // Request an interstitial ad for the zone ID
        AdColony.requestInterstitial(zoneId, listener, adColonyAdOptions);
    }

    @Override
    protected void destroy(Context context) {
        if (interstitial != null) {
            // The listener is detached only if it is still this adapter's, so a listener set
            // elsewhere is left in place.
            if (listener == interstitial.getListener()) {
                interstitial.setListener(null);
            }
            interstitial.destroy();
            interstitial = null;
        }
    }
}
