/*
 * Loads and shows an interstitial through the Presage SDK. load starts the SDK with the config's
 * "ogury_key" and attaches a PresageInterstitialListener that relays SDK events to the
 * interstitial controller. load declares no checked exception, so any failure, including a
 * JSONException from a missing key, is rethrown unchanged through sneakyThrow.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;

import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.PresageNetwork;

import io.presage.Presage;
import io.presage.interstitial.PresageInterstitial;

public class PresageInterstitialAd extends InterstitialNetworkAd<PresageNetwork> {

    private PresageInterstitial presageInterstitial;

    public PresageInterstitialAd(PresageNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        // presageInterstitial is created only in load, so show needs a prior load; a
        // not-yet-loaded ad marks the show as failed.
        if (presageInterstitial.isLoaded()) {
            presageInterstitial.show();
        } else {
            InterstitialController.getInstance().setShowFailed(true);
        }
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) {
        try {
            String key = getJsonData().getString("ogury_key");

            // The SDK is started on every load, before the interstitial object is created.
            Presage.getInstance().start(key, activity);

            presageInterstitial = new PresageInterstitial(activity);

            PresageInterstitialListener listener = new PresageInterstitialListener(adRequest, this);

            presageInterstitial.setInterstitialCallback(listener);

            presageInterstitial.load();
        } catch (Throwable throwable) {
            // sneakyThrow throws by itself and never returns; the outer throw only ends this path.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // At the call site T is inferred as RuntimeException and the cast is erased at run time,
        // so the original throwable keeps its real type, such as JSONException.
        throw (T) throwable;
    }

}
