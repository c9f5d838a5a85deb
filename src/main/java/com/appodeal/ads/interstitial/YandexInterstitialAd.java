/*
 * Loads and shows a Yandex interstitial. When the network reports support, load activates Yandex
 * Metrica with "metrica_id", creates the InterstitialAd for "block_id", adds the device location
 * when allowed, and attaches a YandexListener that reports to the interstitial controller. When
 * the network is unsupported, the load fails at once with InternalError and neither key is read.
 * show calls the SDK's show directly, and releaseResources destroys and drops the ad.
 */
package com.appodeal.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest2;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.InterstitialController;
import com.appodeal.ads.InterstitialNetworkAd;
import com.appodeal.ads.networks.YandexNetwork;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.InterstitialAd;

import org.json.JSONException;

public class YandexInterstitialAd extends InterstitialNetworkAd<YandexNetwork> {


    private InterstitialAd yandexInterstitial;

    public YandexInterstitialAd(YandexNetwork network) {
        super(network);
    }

    @Override
    public void show(Activity activity, AdRequest2 adRequest) {
        // No readiness check is made here; yandexInterstitial is set only by a load on a supported
        // network, so show relies on one.
        yandexInterstitial.show();
    }

    @Override
    public void load(Activity activity, AdRequest2 adRequest, int requestId) throws JSONException {
        if (getNetwork().isSupported()) {
            // Both keys are required; a missing one throws JSONException out of load before any
            // SDK call.
            String metricaId = getJsonData().getString("metrica_id");
            String blockId = getJsonData().getString("block_id");

            // Metrica is activated on every load, before the ad object is created.
            YandexMetrica.activate(activity, YandexMetricaConfig.newConfigBuilder(metricaId).build());

            yandexInterstitial = new InterstitialAd(activity);
            yandexInterstitial.setBlockId(blockId);

            AdRequest.Builder adRequestBuilder = AdRequest.builder();
            Location location = ConsentManager.getLocation(activity);
            // Location is added only when user data isn't restricted and the consent manager
            // returns one; otherwise the request carries none.
            if (!GlobalSettings.userDataRestricted && location != null) {
                adRequestBuilder.withLocation(location);
            }
            AdRequest request = adRequestBuilder.build();

            YandexListener listener = new YandexListener(adRequest, this);
            yandexInterstitial.setInterstitialEventListener(listener);
            yandexInterstitial.loadAd(request);
        } else {
            InterstitialController.getInstance().onAdLoadError(adRequest, this, AdErrorType.InternalError);
        }
    }

    @Override
    protected void releaseResources(Context context) {
        if (yandexInterstitial != null) {
            yandexInterstitial.destroy();
            // Setting the field to null makes a repeated release skip destroy.
            yandexInterstitial = null;
        }
    }
}
