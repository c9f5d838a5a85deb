/*
 * Relays BannerView load, failure and click callbacks for one request to the BannerController. On
 * a load it copies the view's demand source, eCPM and banner height onto the ad. It attaches the
 * ad id and the unified JSON only when the network holds JSON for that id. Expiry is ignored.
 */
package com.appodeal.ads.banner;

import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;
import com.appodeal.ads.networks.AppodealxNetwork;
import com.appodealx.sdk.AdError;
import com.appodealx.sdk.BannerListener;
import com.appodealx.sdk.BannerView;

import org.json.JSONObject;

public class AppodealxBannerListener implements BannerListener {

    private final BannerRequest callback;
    private final BaseAd ad;

    AppodealxBannerListener(BannerRequest callback, BaseAd ad) {
        this.callback = callback;
        this.ad = ad;
    }


    @Override
    public void onBannerLoaded(BannerView ad) {
        // Here the parameter ad is the BannerView and this.ad is the adapter; every value is
        // copied before onLoaded so the controller reads the final values.
        this.ad.setDemandSource(ad.getDemandSource());
        this.ad.setEcpm(ad.getEcpm());
        JSONObject unified = ((AppodealxNetwork)this.ad.getNetwork()).getAdJson(ad.getAdId());
        // When the network has no JSON for the id, neither the id nor the JSON is set, and the ad
        // keeps its earlier values.
        if (unified != null) {
            this.ad.setAdId(ad.getAdId());
            this.ad.setAdJson(unified);
        }
        // The height comes from the loaded view and replaces the value that was set earlier.
        this.ad.height = ad.getBannerHeight();
        BannerController.getInstance().onLoaded(callback, this.ad);
    }

    @Override
    public void onBannerFailedToLoad(AdError error) {
        BannerController.getInstance().onFailedToLoad(callback, ad);
    }

    @Override
    public void onBannerClicked() {
        BannerController.getInstance().onClicked(callback, ad);
    }

    @Override
    public void onBannerExpired() {
    }
}
