/*
 * Loads and shows a Vungle rewarded ad for the placement named in the adapter params, with
 * VungleAdCallback reporting the results. load first initializes the Vungle SDK if needed, using
 * every placement listed in params, and then calls loadAd. loadAd either reports a cached ad at
 * once or asks Vungle to load it. show plays with the callback made by the latest loadAd, so load
 * must run first.
 */
package com.appodeal.ads.adapters;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.AdController;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.networks.VungleNetwork;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;

import org.json.JSONArray;

public class VungleRewardedAd extends AdAdapter<VungleNetwork> {

    private String placementId;
    private VungleAdCallback callback;

    public VungleRewardedAd(VungleNetwork network) {
        super(network);
        setMinApiLevel(18);
    }

    private void loadAd(final AdRequest3 adRequest) {
        // A fresh callback for each load ties events to this request and starts with loaded set to
        // false.
        callback = new VungleAdCallback(adRequest, this, placementId);
        // An already cached placement is reported loaded at once without a network load, and the
        // callback is marked loaded so later errors count as show failures.
        if (Vungle.canPlayAd(placementId)) {
            callback.loaded = true;
            AdController.getCallback().onLoaded(adRequest, this);
        } else {
            Vungle.loadAd(placementId, callback);
        }
    }

    @Override
    public void show(final Activity activity, final AdRequest3 adRequest) {
        if (Vungle.canPlayAd(placementId)) {
            // Placement data is stored on the adapter before playback starts.
            setPlacementData(getNetwork().getPlacementData(placementId));
            AdConfig adConfig = new AdConfig();
            Vungle.playAd(placementId, adConfig, callback);
        } else {
            AdController.getCallback().onShowFailed(true);
        }
    }

    @Override
    public void load(final Activity activity, final AdRequest3 adRequest, int requestedAdsCount) {
        try {
            // placementId is stored before initialization so the deferred loadAd and the later
            // show use the same placement.
            placementId = getParams().getString("placement_id");

            if (!Vungle.isInitialized()) {
                String appId = getParams().getString("app_id");
                JSONArray placementIds = getParams().getJSONArray("placements");

                ArrayList<String> placements = new ArrayList<>();
                for (int i = 0, size = placementIds.length(); i < size; i++) {
                    // Each array entry is turned into text with toString, so ids that are not
                    // strings are still accepted.
                    placements.add(placementIds.get(i).toString());
                }
                Vungle.init(placements, appId, activity.getApplicationContext(), new InitCallback() {
                    @Override
                    public void onSuccess() {
                        // Consent is sent to Vungle only after a successful init, and before the
                        // ad load begins.
                        Vungle.updateConsentStatus(
                                ConsentManager.hasConsent() ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT,
                                Appodeal.getVersion()
                        );
                        loadAd(adRequest);
                    }

                    @Override
                    public void onError(Throwable cause) {
                        // A failed init is reported as a load failure, and no ad load is
                        // attempted.
                        AdController.getCallback().onLoadFailed(adRequest, VungleRewardedAd.this);
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String id) {

                    }
                });
            } else {
                loadAd(adRequest);
            }
        } catch (Throwable t) {
            // Checked exceptions, such as JSONException from missing params, leave load unchanged
            // through rethrow even though load declares none.
            throw rethrow(t);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original throwable is thrown as it is.
        throw (T) thrown;
    }
}
