/*
 * Loads a 300x250 MREC through a Yandex AdView. load fails at once with InternalError when the
 * network is unavailable. Otherwise it activates Yandex Metrica with metrica_id, builds the view
 * for block_id, and adds location to the request only when user data is not restricted. Load
 * results go to YandexBannerListener, and destroy releases the view.
 */
package com.appodeal.ads.banner2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.view.ViewGroup;

import com.appodeal.ads.AdErrorType;
import com.appodeal.ads.MrecEvents;
import com.appodeal.ads.MrecAdUnit;
import com.appodeal.ads.MrecAdObject;
import com.appodeal.ads.ConsentManager;
import com.appodeal.ads.GlobalSettings;
import com.appodeal.ads.networks.YandexNetwork;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;

import org.json.JSONException;

public class YandexBanner extends MrecAdUnit<YandexNetwork> {
    private AdView yandexView;

    public YandexBanner(YandexNetwork network) {
        super(network);
    }

    @Override
    public ViewGroup getView() {
        return yandexView;
    }

    @Override
    public void load(Activity activity, MrecAdObject adObject, int requestType) throws JSONException {
        // Checked before the params are read, so an unavailable network never throws JSONException
        // here.
        if (!getNetwork().isAvailable()) {
            MrecEvents.getInstance().onLoadFailed(adObject, this, AdErrorType.InternalError);
            return;
        }
        // A missing metrica_id or block_id throws JSONException before any SDK call.
        String metricaId = getParams().getString("metrica_id");
        String blockId = getParams().getString("block_id");

        // Metrica is activated on every load call.
        YandexMetrica.activate(activity, YandexMetricaConfig.newConfigBuilder(metricaId).build());
        yandexView = new AdView(activity);
        yandexView.setBlockId(blockId);
        yandexView.setAdSize(AdSize.BANNER_300x250);

        AdRequest.Builder builder = AdRequest.builder();

        // The location is read even under restriction, but it is added only when restriction is
        // off and the value is non-null.
        Location location = ConsentManager.getLocation(activity);
        if (!GlobalSettings.restrictUserData && location != null) {
            builder.withLocation(location);
        }

        AdRequest adRequest = builder.build();

        // The listener is attached before loading starts.
        yandexView.setAdEventListener(new YandexBannerListener(adObject, this));
        yandexView.loadAd(adRequest);
    }

    @Override
    protected void destroy(Context context) {
        // The null check lets destroy run when load returned early without creating a view.
        if (yandexView != null) {
            yandexView.destroy();
            yandexView = null;
        }
    }
}
