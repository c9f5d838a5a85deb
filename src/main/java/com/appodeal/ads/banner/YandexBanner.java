/*
 * Loads one fixed-size banner through the Yandex Mobile Ads SDK. load checks that the network is
 * available and reads the metrica and block ids plus an optional size, which defaults to 728x90.
 * It rejects sizes over the controller's limits, activates Yandex Metrica, and accepts only 728x90
 * on tablets or 320x50 on any device. It then builds a request, adding location when allowed, and
 * loads it with auto-refresh off. getView returns the view until onDestroy releases it.
 */
package com.appodeal.ads.banner;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.networks.YandexNetwork;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import org.json.JSONException;

public class YandexBanner extends BaseAd<YandexNetwork> {

    private AdView adView;

    public YandexBanner(YandexNetwork network) {
        super(network);
    }

    @Override
    public void load(Activity activity, BannerRequest request, int adSize) throws JSONException {
        if (!getNetwork().isAvailable()) {
            BannerController.getInstance().onError(request, this, AdErrorType.InternalError);
            return;
        }
        String metricId = getParams().getString("metrica_id");
        String blockId = getParams().getString("block_id");
        int width = getParams().optInt("width", 728);
        // The height goes straight into the inherited field, and the size branch below can set it
        // again.
        height = getParams().optInt("height", 90);
        if (width > BannerController.getMaxWidth() || height > BannerController.getMaxHeight()) {
            BannerController.getInstance().onError(request, this, AdErrorType.IncorrectAdunit);
            return;
        }
        YandexMetrica.activate(activity, YandexMetricaConfig.newConfigBuilder(metricId).build());
        adView = new AdView(activity);
        adView.setBlockId(blockId);
        // Only two sizes pass: a phone with the default 728x90 reaches the last branch and gets
        // IncorrectAdunit, while 320x50 works on any device.
        if (BannerController.isTablet() && width == 728 && height == 90) {
            adView.setAdSize(AdSize.BANNER_728x90);
            height = 90;
        } else if (width == 320 && height == 50) {
            adView.setAdSize(AdSize.BANNER_320x50);
            height = 50;
        } else {
            BannerController.getInstance().onError(request, this, AdErrorType.IncorrectAdunit);
            return;
        }

        AdRequest.Builder builder = AdRequest.builder();
        Location location = ConsentManager.getLocation(activity);
        // Location is attached only when it is not disabled globally and the consent manager
        // returned one.
        if (!GlobalSettings.disableLocation && location != null) {
            builder.withLocation(location);
        }
        AdRequest adRequest = builder.build();
        adView.setAdEventListener(new YandexBannerListener(request, this));
        // With auto-refresh off, the view shows only the ad from the request made here.
        adView.setAutoRefreshEnabled(false);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onDestroy(Context context) {
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
    }

    @Override
    public ViewGroup getView() {
        return adView;
    }
}
