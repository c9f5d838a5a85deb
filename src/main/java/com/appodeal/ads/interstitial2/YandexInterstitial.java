/*
 * Loads and shows a Yandex interstitial. load first checks that the network is available and
 * activates Yandex Metrica with the metrica id from config. It then creates an InterstitialAd for
 * the block id, adds the location when allowed, and registers a YandexInterstitialListener that
 * reports load and show events. show and destroy act on the interstitialAd field that load sets.
 */
package com.appodeal.ads.interstitial2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import com.appodeal.ads.AdAdapter;
import com.appodeal.ads.AdCallbackManager;
import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.AdRequest3;
import com.appodeal.ads.AppodealSettings;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.networks.YandexNetwork;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.InterstitialAd;

import org.json.JSONException;

public class YandexInterstitial extends AdAdapter<YandexNetwork> {
    /**
     * Set by load and cleared by destroy.
     */
    private InterstitialAd interstitialAd;

    public YandexInterstitial(YandexNetwork network) {
        super(network);
    }

    @Override
    protected void destroy(Context context) {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void show(Activity activity, AdRequest3 adRequest) {
        interstitialAd.show();
    }

    @Override
    public void load(Activity activity, AdRequest3 adRequest, int requestId) throws JSONException {
        if (!getNetwork().isAvailable()) {
            // An unavailable network is reported as an InternalError before any SDK call.
            AdCallbackManager.getEventHandler().onLoadError(adRequest, this, AdErrorType.InternalError);
            return;
        }

        // Both keys are required; a missing one throws JSONException before Metrica is activated
        // or the ad is created.
        String metricaId = getConfig().getString("metrica_id");
        String blockId = getConfig().getString("block_id");
        YandexMetrica.activate(activity, YandexMetricaConfig.newConfigBuilder(metricaId).build());

        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setBlockId(blockId);

        AdRequest.Builder builder = AdRequest.builder();
        Location location = ConsentManager.getLocation(activity);
        // The location is attached only when location is not disabled in settings and
        // ConsentManager returns one; otherwise the request carries no location.
        if (!AppodealSettings.locationDisabled && location != null) {
            builder.withLocation(location);
        }
        AdRequest request = builder.build();

        // The listener is registered before loadAd, so it receives the first load callback.
        interstitialAd.setInterstitialEventListener(new YandexInterstitialListener(adRequest, this));
        interstitialAd.loadAd(request);
    }
}
