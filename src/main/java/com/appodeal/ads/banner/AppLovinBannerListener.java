/*
 * Acts as both the load listener and the click listener for one AppLovin banner request. A
 * received ad goes to the banner's renderAd together with this object, which then serves as its
 * click listener. As a result, clicks and failures reach the BannerController with the same
 * request and ad.
 */
package com.appodeal.ads.banner;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.appodeal.ads.BannerController;
import com.appodeal.ads.BannerRequest;
import com.appodeal.ads.BaseAd;

class AppLovinBannerListener implements AppLovinAdClickListener, AppLovinAdLoadListener {

    private final BannerRequest callback;
    private final BaseAd ad;

    AppLovinBannerListener(BannerRequest callback, BaseAd ad) {
        this.callback = callback;
        this.ad = ad;
    }

    @Override
    public void adClicked(AppLovinAd ad) {
        BannerController.getInstance().onClicked(callback, this.ad);
    }

    @Override
    public void adReceived(AppLovinAd ad) {
        ((AppLovinBanner) this.ad).renderAd(callback, ad, this);
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // The error code is not passed on, so the controller sees every failure the same way.
        BannerController.getInstance().onFailedToLoad(callback, ad);
    }
}
