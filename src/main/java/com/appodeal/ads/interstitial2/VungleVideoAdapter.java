/*
 * Loads and plays Vungle video ads for one placement. load reads the placement id and, if the
 * Vungle SDK is not yet initialized, initializes it with the app id and the placement list from
 * the params. On success it updates the consent status and calls loadAd; on error it reports a
 * load failure. When the SDK is already initialized, load goes straight to loadAd. loadAd creates
 * a fresh VungleAdListener that show later passes to playAd, so show depends on a prior load
 * having set both placementId and listener.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;

import com.appodeal.ads.Appodeal;
import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.networks.VungleNetwork;
import com.vungle.warren.AdConfig;
import com.vungle.warren.InitCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;

import org.json.JSONArray;

public class VungleVideoAdapter extends AdAdapter<VungleNetwork> {
    private String placementId;
    private VungleAdListener listener;

    public VungleVideoAdapter(VungleNetwork network) {
        super(network);
        // Declares API level 18 as this adapter's minimum through the base class.
        setMinApiLevel(18);
    }

    private void loadAd(AdRequest3 adRequest) {
        listener = new VungleAdListener(adRequest, this, placementId);
        // A placement that can already play is reported as loaded without another SDK load, and
        // the listener is marked loaded so later errors count as show failures or expiry.
        if (Vungle.canPlayAd(placementId)) {
            listener.loaded = true;
            AdCallbackManager.getInstance().onLoaded(adRequest, this);
        } else {
            Vungle.loadAd(placementId, listener);
        }
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        if (Vungle.canPlayAd(placementId)) {
            // The network's data for this placement is attached as show data before playback
            // starts.
            setShowData(getNetwork().getPlacementData(placementId));
            AdConfig adConfig = new AdConfig();
            Vungle.playAd(placementId, adConfig, listener);
        } else {
            AdCallbackManager.getInstance().onShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, final AdRequest3 adRequest, int adType) {
        try {
            placementId = getParams().getString("placement_id");
            if (!Vungle.isInitialized()) {
                String appId = getParams().getString("app_id");
                JSONArray jsonArray = getParams().getJSONArray("placements");
                ArrayList<String> placements = new ArrayList<>();
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    // Each element is turned into a string with toString, so a numeric entry 123
                    // becomes "123".
                    placements.add(jsonArray.get(i).toString());
                }

                // The application context rather than the activity is handed to the SDK, so
                // initialization keeps no reference to this activity.
                Vungle.init(placements, appId, activity.getApplicationContext(), new InitCallback() {

                    @Override
                    public void onError(Throwable throwable) {
                        // An initialization error ends this request as a load failure, and nothing
                        // here retries it.
                        AdCallbackManager.getInstance().onLoadFailed(adRequest, VungleVideoAdapter.this);
                    }

                    @Override
                    public void onAutoCacheAdAvailable(String placementId) {

                    }

                    @Override
                    public void onSuccess() {
                        // Consent is sent after a successful init and before loading: opted in
                        // only when ConsentManager.hasConsent() is true, otherwise opted out,
                        // tagged with the Appodeal version.
                        Vungle.updateConsentStatus(ConsentManager.hasConsent() ? Vungle.Consent.OPTED_IN : Vungle.Consent.OPTED_OUT, Appodeal.getVersion());
                        loadAd(adRequest);
                    }
                });
            } else {
                loadAd(adRequest);
            }
        } catch (Throwable throwable) {
            // A JSONException for a missing placement_id, app_id or placements key propagates
            // unwrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
